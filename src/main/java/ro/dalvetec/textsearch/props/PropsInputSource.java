/*
 * Carries a Properties object with a SAX input source, so code receiving the source can fetch it.
 */
package ro.dalvetec.textsearch.props;

import org.xml.sax.InputSource;

public class PropsInputSource extends InputSource {
	private Properties props;
	
	public PropsInputSource(Properties props) {
		this.props = props;
	}
	
	public Properties getProperties() {
		return props;
	}
}
