/*
 * Iterates over record ids: test with hasNextElement, then read with nextRecordId.
 */
package unnamed;

public interface RecordEnumeration {
	
	boolean hasNextElement();
	
	int nextRecordId() throws RecordNotFoundException;
	
}
