package ro.dalvetec.textsearch.props;

import java.net.URL;

/**
 * Source of per-resource Properties, looked up by URL.
 */
public interface PropertiesProvider {
    /**
     * Fetches the properties for the given resource URL.
     * 
     * @param resourceURL - URL of resource to get properties for.
     * @return The properties of the resource.
     */
    public Properties getProperties(URL resourceURL);
}
