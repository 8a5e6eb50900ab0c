package ro.dalvetec.textsearch.webhelp.embeddings;

import java.util.List;

/**
 * Computes the embeddings of texts for the semantic search. Handed in by the library's caller.
 */
public interface IEmbeddingProvider {

    /**
     * @return <code>true</code> if the semantic search is on.
     */
    boolean isSemanticSearchEnabled();

    /**
     * @param contents The texts.
     * @return One embedding for each text, in order.
     */
    List<? extends IEmbedding> createEmbeddings(List<String> contents);
}
