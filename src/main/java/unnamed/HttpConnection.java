/*
 * Thin wrapper over java.net.HttpURLConnection in which each method forwards to one call on the
 * wrapped connection. The method and headers must be set before the output stream is opened or the
 * response is read, as HttpURLConnection requires.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public final class HttpConnection implements Connection {
    /* ─────────────── Getters / Setters / Public API ─────────────── */public final String getHost() {return this.connection.getURL().getHost();}
	/**
	 * Returns null when the header is absent, which Fetcher relies on to detect a missing
	 * Location.
	 */
	public final String getHeader(String name) {return this.connection.getHeaderField(name);}
	public final void setHeader(String name, String value) {this.connection.setRequestProperty(name, value);}
	public final int getPort() {return this.connection.getURL().getPort();}
	public final void setMethod(String method) throws ProtocolException {this.connection.setRequestMethod(method);}
	public final int getResponseCode() throws IOException {return this.connection.getResponseCode();}
	public final InputStream openInputStream() throws IOException {return this.connection.getInputStream();}
	public final String getResponseMessage() throws IOException {return this.connection.getResponseMessage();}
	public final void close() {this.connection.disconnect();}
	public final OutputStream openOutputStream() throws IOException {return this.connection.getOutputStream();}
	
    HttpConnection(HttpURLConnection httpURLConnection) {
        this.connection = httpURLConnection;
    }
	

	
    private HttpURLConnection connection;
}
