/*
 * Store error for using a closed store; SqliteRecordStore also raises it for failed queries.
 */
package unnamed;

public final class RecordStoreNotOpenException extends RecordStoreException {
	
	public RecordStoreNotOpenException(String detailMessage) {
		super(detailMessage);
	}
}
