package ro.dalvetec.textsearch.completion.trie;

/**
 * Checked exception that wraps the failure which stopped a content from being tokenized.
 */
public class CannotTokenizeException extends Exception {

    /**
     * This exception should be throw in case a content can not be tokenized
     * @param cause the exception that occured during tokenization
     */
    public CannotTokenizeException(Exception cause) {
        super(cause);
    }

}
