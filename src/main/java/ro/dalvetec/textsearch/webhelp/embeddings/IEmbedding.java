package ro.dalvetec.textsearch.webhelp.embeddings;

/**
 * The embedding of a text. Made by the caller's embedding provider.
 */
public interface IEmbedding {

    /**
     * @return The vector, or <code>null</code> when it could not be computed.
     */
    float[] getVector();
}
