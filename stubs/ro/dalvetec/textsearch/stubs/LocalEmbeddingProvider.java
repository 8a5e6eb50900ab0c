/*
 * STAND-IN: the embedding provider is outside code, handed in by the library's caller. This
 * replacement, used by the tests only, hands the texts on to a small in-process
 * sentence model (all-MiniLM-L6-v2, quantized, 384-dimension unit vectors).
 */
package ro.dalvetec.textsearch.stubs;

import java.util.ArrayList;
import java.util.List;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.allminilml6v2q.AllMiniLmL6V2QuantizedEmbeddingModel;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbedding;
import ro.dalvetec.textsearch.webhelp.embeddings.IEmbeddingProvider;

/**
 * Embeds texts with an in-process sentence model.
 */
public class LocalEmbeddingProvider implements IEmbeddingProvider {

    private static EmbeddingModel model;

    private final boolean enabled;

    /**
     * How many times {@link #createEmbeddings(List)} was called.
     */
    private int calls;

    /**
     * @param enabled <code>true</code> to turn the semantic search on.
     */
    public LocalEmbeddingProvider(boolean enabled) {
        this.enabled = enabled;
    }

    private static synchronized EmbeddingModel getModel() {
        if (model == null) {
            model = new AllMiniLmL6V2QuantizedEmbeddingModel();
        }
        return model;
    }

    @Override
    public boolean isSemanticSearchEnabled() {
        return enabled;
    }

    @Override
    public List<? extends IEmbedding> createEmbeddings(List<String> contents) {
        calls++;
        List<IEmbedding> result = new ArrayList<>();
        if (!contents.isEmpty()) {
            List<TextSegment> segments = new ArrayList<>();
            for (String content : contents) {
                segments.add(TextSegment.from(content));
            }
            for (Embedding embedding : getModel().embedAll(segments).content()) {
                float[] vector = embedding.vector();
                result.add(() -> vector);
            }
        }
        return result;
    }

    /**
     * @return How many times embeddings were asked for.
     */
    public int getCalls() {
        return calls;
    }
}
