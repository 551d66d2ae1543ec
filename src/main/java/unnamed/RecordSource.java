package unnamed;

/**
 * Source of records for CompressedRecordFile's sorting: records are read by key, and trace
 * reports the progress step reached.
 */
public interface RecordSource {
	
	byte[] getRecord(IntKey key);
	
	void trace(int code);
	
}
