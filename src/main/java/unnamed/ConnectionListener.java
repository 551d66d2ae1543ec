/*
 * Callback Fetcher invokes on each opened connection, before reading its response.
 */
package unnamed;

import java.io.IOException;

public interface ConnectionListener {
	/* ─────────────── Interface ─────────────── */
	public void onConnected(HttpConnection conn) throws IOException;
}
