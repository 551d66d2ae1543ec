/*
 * Sends a command string as the URL of an HTTP POST and hands the outcome to a waiter. run
 * connects through Fetcher with itself as the listener, so onConnected sets POST and writes the
 * arguments on every redirect hop. A 200 reply is then read into the result.
 */
package unnamed;

import java.io.IOException;

public final class PostTask extends CommandWorker implements ConnectionListener {
	/* ───────────────  ConnectionListener Method(s)  ─────────────── */
	@Override
	public final void onConnected(HttpConnection conn) throws IOException {
		this.connection = conn;
		conn.setMethod("POST");
		conn.setHeader("content-type", "application/octet-stream");
		this.output = conn.openOutputStream();
		this.writeArguments();
	}
	
	/* ───────────────  Runnable Method(s)  ─────────────── */
	@Override
	public final void run() {
		Object result = null;
		try {
			HttpConnection conn = Fetcher.connectFollowingRedirects(this.command, this);
			this.connection = conn;
			this.input = Fetcher.openStream(conn);
			result = this.readResult();
		} catch(final Exception e) {
			// Exceptions become the result, so the waiter receives either the value or the
			// failure.
			result = e;
		} catch(final Throwable t) {
			result = t;
			LicenceManager.throwIfUnchecked(t);
		} finally {
			this.closeStreams();
		}
		this.waiter.setResult(result);
	}
}
