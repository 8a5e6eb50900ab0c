package ro.dalvetec.textsearch.completion;

import ro.dalvetec.textsearch.util.TextSearchEqualer;

/**
 * A completion that also stores the URI.
 */
public class RawCompletion extends Completion {
	
	/**
	 * The URI (if available).
	 */
	private String uri;
	
	public RawCompletion(String uri, String[] tokens) {
		super(tokens);
		this.uri = uri;
	}

	public RawCompletion(String[] tokens) {
		// The URI stays null.
		super(tokens);
	}

	/**
	 * Get the completion URI.
	 * 
	 * @return The URI.
	 */
	public String getUri() {
		return uri;
	}
	
	/**
	 * Hash code
	 */
	public int hashCode() {
		// Equal objects share equal tokens through super.equals, so the super hash is enough to
		// stay consistent with equals.
		return super.hashCode();
	}

	/**
	 * Test for equality
	 */
	public boolean equals(Object obj) {
		boolean eq = false;
		if (obj instanceof RawCompletion) {
			if (super.equals(obj)) {
				// Two completions with the same tokens but different URIs are not equal.
				eq = TextSearchEqualer.verifyEquals(uri, ((RawCompletion)obj).uri);
			}
		}
		return eq;
	}

	/**
	 * String representation.
	 */
	public String toString() {
		return super.toString() + " URI: " + uri;
	}
	
}
