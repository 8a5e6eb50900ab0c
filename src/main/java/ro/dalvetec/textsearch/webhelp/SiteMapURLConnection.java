package ro.dalvetec.textsearch.webhelp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a sitemap resource: its last-modified time is the one the sitemap gives, its
 * content is read from the URL.
 */
public class SiteMapURLConnection extends URLConnection {

    /**
     * The time from the sitemap, or <code>null</code>.
     */
    private final Long lastModified;

    /**
     * The connection that reads the content.
     */
    private URLConnection connection;

    /**
     * @param url The resource.
     * @param lastModified The time from the sitemap, or <code>null</code>.
     */
    public SiteMapURLConnection(URL url, Long lastModified) {
        super(url);
        this.lastModified = lastModified;
    }

    @Override
    public void connect() throws IOException {
        if (connection == null) {
            connection = url.openConnection();
            connection.connect();
        }
        connected = true;
    }

    @Override
    public long getLastModified() {
        return lastModified != null ? lastModified : 0;
    }

    @Override
    public long getContentLengthLong() {
        long length = -1;
        try {
            connect();
            length = connection.getContentLengthLong();
        } catch (IOException e) {
            // Unknown length.
        }
        return length;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return connection.getInputStream();
    }

    /**
     * Releases the connection.
     */
    public void disconnect() {
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
        }
    }
}
