/*
 * Contract for a record store, whose records are byte arrays addressed by int ids and can be
 * added, read, replaced, deleted, counted and enumerated until the store is closed.
 */
package unnamed;

public interface RecordStore {
	
	int addRecord(byte[] data, int len);
	
	RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator);
	
	void closeRecordStore();
	
	void setRecord(int index, byte[] record, int len);
	
	byte[] getRecord(int index);
	
	int getNextRecordId();
	
	void deleteRecord(int index);
	
	int getNumRecords();
	
	int getRecordSize(int index);
	
}
