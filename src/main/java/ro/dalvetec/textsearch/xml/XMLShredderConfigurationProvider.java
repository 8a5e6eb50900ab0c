package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;

/**
 * Chooses the shredder configuration of a document from its root.
 */
public interface XMLShredderConfigurationProvider {

	/**
	 * @param rootAtts The root attributes.
	 * @param rootLocalName The root local name.
	 * @param rootNamespace The root namespace.
	 * @param dtdPublicId The DTD public id, may be <code>null</code>.
	 * @param dtdSystemId The DTD system id, may be <code>null</code>.
	 * @param systemId The document system id.
	 * @return The configuration.
	 */
	XMLShredderConfiguration getConfiguration(Attributes rootAtts, String rootLocalName, String rootNamespace,
			String dtdPublicId, String dtdSystemId, String systemId);
}
