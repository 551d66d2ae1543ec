/*
 * Checked base exception of the record store errors, carrying a detail message.
 */
package unnamed;

public class RecordStoreException extends Exception {
	
	public RecordStoreException(String detailMessage) {
		super(detailMessage);
	}
	
}
