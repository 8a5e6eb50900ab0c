package ro.dalvetec.textsearch.webhelp.converter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Turns a resource that no document creator reads (a binary file, for example) into text, which
 * is then indexed as plain text. Implemented by the library's caller.
 */
public interface IContentConverter {

    /**
     * @param resource The resource.
     * @param content Its content.
     * @return The text of the resource.
     * @throws IOException If the content cannot be read.
     */
    String convertToText(URL resource, InputStream content) throws IOException;
}
