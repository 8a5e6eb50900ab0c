package ro.dalvetec.textsearch.xml;

import org.xml.sax.Attributes;

/**
 * Callback called when the XML reader encounter the start element tag. The callback should return
 * a storage type value based on the element and attributes.
 *
 *
 */
public interface XMLElementStorageProvider {
	/**
	 * The type of element storage.
	 *
	 */
	public enum StorageType {
		/**
		 * Used for skipping the element while reading.
		 */
		DISCARD,
		/**
		 * Normal index and storage.
		 */
		INDEX,
		/**
		 * Used for -title type elements.
		 */
		STORE_AS_TITLE,
		/**
		 * Used for short -description type elements.
		 */
		STORE_AS_DESCRIPTION
	};
	/**
	 * Called by the auto-detecting document creator when then startElement occured.
	 *
	 * @param namespaceURI
	 * @param localName
	 * @param qName
	 * @param atts
	 * @return The storage/shredding type
	 */
	public StorageType getStorageType(String namespaceURI,
			String localName, String qName, Attributes atts);
}
