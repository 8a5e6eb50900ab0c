/*
 * Holds named values in a hash map; putting an existing name replaces its value, and reading an
 * absent name returns null.
 */
package ro.dalvetec.textsearch.props;

import java.util.HashMap;
import java.util.Map;

public class Properties {
	private final Map<String, Object> props = new HashMap<String, Object>();
	
	public static final String IS_REUSABLE_TOPIC = "__reusable__";
	
	public Object getProperty(String property) {
		return props.get(property);
	}
	
	public void putProperty(String property, Object value) {
		props.put(property, value);
	}
}
