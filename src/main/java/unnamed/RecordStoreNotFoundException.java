/*
 * Store error raised when a named record store does not exist.
 */
package unnamed;

public final class RecordStoreNotFoundException extends RecordStoreException {
	
	public RecordStoreNotFoundException(String detailMessage) {
		super(detailMessage);
	}
	
}
