/*
 * Opens a Connection for a URL by its scheme, matched case-insensitively. File URLs give a
 * FileAccess that must be writable, and http URLs give an HttpURLConnection with output enabled.
 * Any other scheme, https included, throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ConnectionFactory {
    public static Connection open(String url) throws IOException {
        String loUrl = url.toLowerCase();
        if (loUrl.startsWith("file:")) {
            FileAccess connection = new FileAccess(url);
            if (connection.isWritable()) {
                return connection;
            }
            throw new IOException("Can not write to " + url);
        } else if (loUrl.startsWith("http:")) {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(url).openConnection();
            httpConnection.setDoOutput(true);
            return new HttpConnection(httpConnection);
        } else {
            throw new IOException("Can not open " + url);
        }
    }
}
