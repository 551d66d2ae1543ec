/*
 * Compares two records given as byte arrays and returns an int result.
 */
package unnamed;

public interface RecordComparator {
	
	int compare(byte[] record1, byte[] record2);
	
}
