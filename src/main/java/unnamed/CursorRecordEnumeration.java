package unnamed;

import android.database.Cursor;

/**
 * Walks the ID column of a query cursor. The cursor starts before the first row.
 */
final class CursorRecordEnumeration implements RecordEnumeration {
	
	private Cursor cursor;
	
	public CursorRecordEnumeration(Cursor cursor) {
		super();
		this.cursor = cursor;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordEnumeration#hasNextElement()
	 */
	@Override
	public final boolean hasNextElement() {
		// This advances the cursor. Calling it twice without reading skips a row. Past the last
		// row the cursor is closed.
		if (cursor != null && cursor.moveToNext()) {
			return true;
		}
		finalize();
		return false;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.RecordEnumeration#nextRecordId()
	 */
	@Override
	public final int nextRecordId() throws RecordNotFoundException {
		try {
			return cursor.getInt(0);
		} catch (Exception ex) {
			throw new RecordNotFoundException(ex.getMessage());
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	public final void finalize() {
		// Closes the cursor when the enumeration is collected.
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}
	
}
