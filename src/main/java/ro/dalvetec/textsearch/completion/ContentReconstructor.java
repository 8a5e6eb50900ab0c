package ro.dalvetec.textsearch.completion;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermVectors;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * Reconstruct the content of a document starting from its term vectors.
 */
public class ContentReconstructor {
    
    /**
     * Index search.
     */
    private IndexSearcher searcher;
    
    /**
     * Search field name.
     */
    private String searchFieldName;
    
    /**
     * Constructor.
     * 
     * @param searchFieldName Field to search in.
     * @param searcher Index searcher.
     */
    public ContentReconstructor(String searchFieldName, IndexSearcher searcher) {
        this.searcher = searcher;
        this.searchFieldName = searchFieldName;
    }

    /**
     * Extract doc tokens from the term vectors.
     * 
     * @param docId Doc id.
     * 
     * @return The doc tokens.
     * 
     * @throws IOException
     */
    public String[] reconstructDocument(int docId) throws IOException {
        String[] docTokens = null;
        TermVectors termVectors = searcher.getIndexReader().termVectors();
        // Lucene returns null when this document stored no term vector for the field, and then
        // this method returns null rather than an empty array.
        Terms termVector = termVectors.get(docId, searchFieldName);
        if (termVector != null) {
            // The document size has to be known first, because the token array is sized from it
            // before any term fills its positions.
            int docSize = getDocSize(termVector);
            docTokens = reconstructDocument(termVector, docSize);
        }
        return docTokens;
    }
    
    /**
     * Computes the document size, in positions.
     * 
     * @param termVector Term vector.
     * 
     * @return The last position in the document plus one.
     * 
     * @throws IOException
     */
    protected static int getDocSize(Terms termVector) throws IOException {
        int count = 0;
        PostingsEnum postingsEnum = null;
        TermsEnum iterator = termVector.iterator();
        while (iterator.next() != null) {
            // ALL asks for positions as well as frequencies. The previous enum is passed back so
            // Lucene can reuse it across terms.
            postingsEnum = iterator.postings(postingsEnum, PostingsEnum.ALL);
            // A term vector holds exactly one document, so this single nextDoc() moves onto it.
            // freq() is only valid after that.
            postingsEnum.nextDoc();
            // The size is the last position plus one: removed stop words leave empty positions, so
            // it can pass the number of words. Example: for "a the b" with "the" removed, 3.
            for (int j = postingsEnum.freq(); j > 0; j--) {
                count = Math.max(count, postingsEnum.nextPosition() + 1);
            }
        }
        return count;
    }
    
    /**
     * Extract doc tokens from the current term vectors.
     * 
     * @param termVector Term vector.
     * @param docSize Document size in positions.
     * 
     * @return The doc tokens.
     * 
     * @throws IOException
     */
    private String[] reconstructDocument(Terms termVector, int docSize) throws IOException {
        // Each position is used directly as an index here, so every position must be below
        // docSize. Slots that no term covers stay null.
        String[] reconstructedContent = new String[docSize];
        PostingsEnum postingsEnum = null;
        TermsEnum iterator = termVector.iterator();
        BytesRef bytesRef;
        while((bytesRef = iterator.next()) != null) {
            String termString = bytesRef.utf8ToString();
            postingsEnum = iterator.postings(postingsEnum, PostingsEnum.ALL);
            reconstructDocumentFromTerm(reconstructedContent, postingsEnum, termString);
        }
        return reconstructedContent;
    }

    /**
     * Reconstruct a document from terms vector and positions.
     * 
     * @param docContent Document content - for each position (index in the array),
     * the array component has the term value.
     * 
     * @param postingsEnum Postings. Gives positions in the optimal way, avoiding touching big lists.
     * @param termString Current term.
     * @throws IOException
     */
    private void reconstructDocumentFromTerm(
            String[] docContent, PostingsEnum postingsEnum, String termString) throws IOException {
        postingsEnum.nextDoc();
        int frequency = postingsEnum.freq();
        for (int j = 0; j < frequency; j++) {
            // nextPosition() is called exactly freq times, which matches how many positions the
            // enum holds for this document.
            int position = postingsEnum.nextPosition();
            docContent[position] = termString;
        }
    }
}
