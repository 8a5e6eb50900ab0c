package ro.dalvetec.textsearch.completion;

import java.util.Arrays;

/**
 * A completion: the words that follow a prefix.
 */
public class Completion {

    /**
     * The words.
     */
    protected String[] tokens;

    /**
     * @param tokens The words.
     */
    public Completion(String[] tokens) {
        this.tokens = tokens;
    }

    public String[] getTokens() {
        return tokens;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(tokens);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Completion && Arrays.equals(tokens, ((Completion) obj).tokens);
    }

    @Override
    public String toString() {
        return String.join(" ", tokens);
    }
}
