package ro.dalvetec.textsearch.completion;

import java.util.Arrays;
import java.util.List;

/**
 * A completion with a score and a flag isWordCompletion that is true if the
 * completion was obtained by only analyzing indexed words (no docs content).
 */
public class ScoredCompletion extends Completion {

	/**
	 * The score.
	 */
	private float score;
	/**
	 * Flag that tells if the completion was obtained by only analyzing indexed words.
	 */
	private boolean isWordCompletion;
	
	public ScoredCompletion(float score, List<String> tokenList) {
		this(score, tokenList.toArray(new String[tokenList.size()]));
	}

	/**
	 * isWordCompletion stays false for this constructor.
	 */
	public ScoredCompletion(float score, String[] tokens) {
		super(tokens);
		this.score = score;
	}
	
	/**
	 * Creates a new <code>Completion</code> object with the given words
	 * and score.
	 * 
	 * @param score Score to use.
	 * @param tokenList List of words.
	 * @param isWordCompletion Flag that marks true if the completion WAS NOT obtained 
	 * by looking in documents, but by looking at indexed words only. 
	 */
	public ScoredCompletion(float score, List<String> tokenList, boolean isWordCompletion) {
	    this(score, tokenList.toArray(new String[tokenList.size()]));
	    this.isWordCompletion = isWordCompletion;
	}

	/**
	 * @return the score
	 */
	public float getScore() {
		return score;
	}
	
	/**
     * @see Object#hashCode
     */
    public int hashCode() {
        // Score and isWordCompletion take no part in hashing or equality. Only the tokens do.
        return 31 * super.hashCode() + tokens.length;
    }

	/**
	 * Compares for identity tokens array.
	 */
	public boolean equals(Object obj) {
	    boolean eq = false;
	    if (obj instanceof ScoredCompletion) {
	        // Equality is element by element on the token arrays, so only the words count.
	        eq = Arrays.equals(tokens, ((ScoredCompletion) obj).tokens);
        }
	    return eq;
	}
	
	/**
	 * To string.
	 */
	public String toString() {
		// The score is truncated toward zero to one decimal. Example: 3.79 prints as 3.7, and
		// -1.25 prints as -1.2.
		return ((int)(score * 10)) / 10F  + " " + super.toString(); 
	}

	/**
	 * Set the tokens.
	 * 
	 * @param tokens Tokens to set.
	 */
    public void setTokens(String[] tokens) {
        // The replaced array drives equals and hashCode. Changing it while the object sits in a
        // hash-based collection leaves it in the wrong bucket.
        this.tokens = tokens;
    }

    /**
     * Gets the flag that marks true if the completion WAS NOT obtained
     * by looking in documents, but by looking at indexed words only.
     * 
     * @return True if the completion WAS NOT obtained
     * by looking in documents, but by looking at indexed words only.
     */
    public boolean isWordCompletion() {
        return isWordCompletion;
    }
}
