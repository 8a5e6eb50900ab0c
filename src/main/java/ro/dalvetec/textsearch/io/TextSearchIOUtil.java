package ro.dalvetec.textsearch.io;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextSearchIOUtil {

    /**
     * Creates a file from the specified uri.
     * 
     * @param uri
     *            a uri
     * @return a file
     */
    public static File fileFromURI(URI uri) {
        File file;
        try {
            // File(URI) throws IllegalArgumentException for URIs it cannot map, such as a non-file
            // scheme, an authority, a query or a fragment. The fallback keeps only the path. For
            // an opaque URI the path is null, and new File(null) throws NullPointerException.
            file = new File(uri);
        } catch (IllegalArgumentException e) {
            if (logger.isDebugEnabled()) {
                // Passwords are filtered out of the logged URI.
                logger.debug("Could not create a file from the uri: " + TextSearchURIUtil.filterPasswords(String.valueOf(uri))
                        + " because: " + e, e);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Path is " + TextSearchURIUtil.filterPasswords(String.valueOf(uri.getPath())));
            }
            file = new File(uri.getPath());
        }
        return file;
    }

    /**
     * Reads the contents of a reader into a string.
     * 
     * @param reader
     *            reader to be read
     * @return a string with the contents of the reader
     * @throws IOException
     *             an error reading the input stream
     * @throws NullPointerException
     *             if reader is null
     */
    public static String readFully(Reader reader) throws IOException {
        StringBuilder val = new StringBuilder();
        char[] buff = new char[512];
        // A 512-char read returns -1 at end of stream. The reader is not closed here.
        for (int r = reader.read(buff); r > 0; r = reader.read(buff)) {
            val.append(buff, 0, r);
        }
        return val.toString();
    }

    private static final Logger logger = LogManager.getLogger(TextSearchIOUtil.class.getName());

    /**
     * Deletes depth first and stops with an IOException at the first file or directory that cannot
     * be deleted, leaving the rest in place. listFiles is null for a non-directory, and then only
     * dir itself is deleted.
     */
    public static void deleteDir(File dir) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting Dir " + TextSearchURIUtil.filterPasswords(String.valueOf(dir)));
        }

        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting  " + TextSearchURIUtil.filterPasswords(String.valueOf(file)));
                }
                if (file.isDirectory()) {
                    deleteDir(file);
                } else {
                    if (!file.delete()) {
                        throw new IOException("Could not delete file " + file);
                    }
                }
            }
        }

        // A directory that does not exist counts as deleted, so a missing path is not an error.
        boolean deleted = !dir.exists() || dir.delete();
        if (!deleted) {
            throw new IOException("Could not delete directory " + dir);
        }
    }

    /**
     * Extract document file name from path.
     * 
     * @param path The file URI path.
     * 
     * @return Document file name.
     */
    public static String extractFileName(String path) {
    	return extractFileName(path, true);
    }

    /**
     * Extract document file name from path.
     * 
     * @param path The file URI path.
     * @param removeAnchors If the file name have an anchor or a query then remove these values.
     * 
     * @return Document file name.
     */
    public static String extractFileName(String path, boolean removeAnchors) {
        // Null in gives null out.
        if(path == null) {
            return null;
        }
        String fileName = null;
        if(removeAnchors) {
            // Remove a possible query or anchor from the file name
            path = removeQueryOrAnchorFromName(path);
        }
        // Backslash is only used when there is no forward slash. For example "a/b\c.txt" gives
        // "b\c.txt", and "dir/page.html#sec" gives "page.html".
        int index = path.lastIndexOf('/');
        if (index == -1) {
            index = path.lastIndexOf('\\');
        }
        if (index != -1) {
            fileName = path.substring(index + 1);
        } else {
            fileName = path;
        }
        return fileName;
    }
        
    /**
     * Remove a possible query or anchor from a file name.
     * 
     * @param name File name or path.
     * 
     * @return The name without any query or anchor.
     */
    public static String removeQueryOrAnchorFromName(String name) {
        if(name != null) {
            // If there is a '?', the cut is at the first '?'. Only otherwise is the first '#'
            // used. For example "a.html?x=1#s" gives "a.html".
            int queryIndex = name.indexOf("?");
            if(queryIndex != -1) {
                name = name.substring(0, queryIndex);
            } else {
                int anchorIndex = name.indexOf("#");
                if(anchorIndex != -1) {
                    name = name.substring(0, anchorIndex);
                }
            }
        }
        return name;
    }
}
