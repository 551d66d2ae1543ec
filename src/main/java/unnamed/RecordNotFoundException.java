/*
 * Store error for a record id that cannot be found or read.
 */
package unnamed;

public final class RecordNotFoundException extends RecordStoreException {
	
	public RecordNotFoundException(String detailMessage) {
		super(detailMessage);
	}
	
}
