package ro.dalvetec.textsearch.xml;

/**
 * The configuration of the shredder for one XML vocabulary: which elements hold the title, the
 * description and which are discarded.
 */
public interface XMLShredderConfiguration extends XMLElementStorageProvider {
}
