package ro.dalvetec.textsearch.html;

import org.apache.lucene.document.Document;

import ro.dalvetec.textsearch.FieldConstants;

/**
 * Helpers for embedding documents in batches.
 */
public final class BufferedEmbedder {

    /**
     * Characters counted as one token.
     */
    private static final int CHARS_PER_TOKEN = 4;

    private BufferedEmbedder() {
    }

    /**
     * @param doc A document.
     * @return The estimated number of tokens of its embeddable text.
     */
    public static int getTokenNumberEstimations(Document doc) {
        int tokens = 0;
        for (String field : FieldConstants.EMBEDDABLE_FIELDS) {
            String value = doc.get(field);
            if (value != null) {
                tokens += (value.length() + CHARS_PER_TOKEN - 1) / CHARS_PER_TOKEN;
            }
        }
        return tokens;
    }
}
