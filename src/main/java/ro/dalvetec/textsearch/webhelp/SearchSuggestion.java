package ro.dalvetec.textsearch.webhelp;

/**
 * A search suggestion. Two suggestions with the same text are equal, wherever they come from.
 */
public class SearchSuggestion {

    /**
     * The suggested text.
     */
    private final String value;

    /**
     * <code>true</code> if it is the title of a page.
     */
    private final boolean title;

    /**
     * @param value The suggested text.
     * @param title <code>true</code> if it is the title of a page.
     */
    public SearchSuggestion(String value, boolean title) {
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public boolean isTitle() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SearchSuggestion && value.equals(((SearchSuggestion) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
