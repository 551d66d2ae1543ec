/*
 * Opens an HTTP connection for a URL, following 301, 302, 303 and 307 redirects hop by hop. A
 * listener gets each new connection before its response code is read. openStream then turns a 200
 * response into an input stream and any other code into a CodedException. Opening connections is
 * serialized on one shared lock.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Fetcher {
    /* ───────────────  Static/Utility Fields  ─────────────── */
    private static Object LOCK = new String("HCHLock");

    /*──────────────  Static / Helper Methods  ──────────────*/
    public static HttpConnection connectFollowingRedirects(String url, ConnectionListener listener)
            throws IOException, InterruptedException {

        HttpConnection conn = null;

        while (url != null) {                // follow redirects until there are none
            // Only the open call is under the lock, so threads can still wait on responses in
            // parallel.
            synchronized (LOCK) {
                conn = (HttpConnection) ConnectionFactory.open(url);
            }
            if (listener != null) {
                listener.onConnected(conn);
            }

            int responseCode = conn.getResponseCode();

            switch (responseCode) {
                case 301:
                case 302:
                case 303:
                case 307:
                    // Redirect – resolve new Location
                    String redirect = conn.getHeader("Location");
                    if (redirect == null) {
                        // With no Location header, the response code is polled every 100 ms for up
                        // to one second. If it turns to 200, the loop ends with this connection;
                        // otherwise StreamException is thrown.
                        long waitStart = System.currentTimeMillis();
                        while (System.currentTimeMillis() - waitStart < 1_000
                                && responseCode != 200) {
                            Thread.sleep(100);
                            responseCode = conn.getResponseCode();
                        }
                        if (responseCode != 200) {
                            throw new StreamException();
                        }
                    } else if (redirect.startsWith("/")) {
                        // A path-only Location is resolved against this connection's host and
                        // port, always over plain http.
                        redirect = "http://" + conn.getHost() + ":" + conn.getPort()
                                + redirect;
                    }
                    if (redirect != null) {
                        conn.close();   // this hop is done with before the next one opens
                    }
                    url = redirect;   // follow redirect
                    break;

                default:
                    url = null;       // no redirect, exit loop
            }
        }
        return conn;
    }

    public static InputStream openStream(HttpConnection conn)
            throws IOException, CodedException {

        int responseCode = conn.getResponseCode();
        // The Vector carries the response code, then the response message, as the arguments of
        // error number 1051.
        if (responseCode != 200) {
            Vector flags = new Vector();
            flags.addElement(new Integer(responseCode));
            flags.addElement(conn.getResponseMessage());
            throw new CodedException(1051, flags);
        }
        return conn.openInputStream();
    }
}
