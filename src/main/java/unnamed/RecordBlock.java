/*
 * Keeps byte-array records in a growable Vector indexed from zero, and turns the whole Vector into
 * bytes and back through ObjectStreamer. Deleting a record leaves a shared marker in its slot so
 * later indexes keep their place, and getRecordCount still counts such slots. checkIndex rejects
 * the marker on every read, write and delete. Checked exceptions escape through sneakyThrow
 * without being declared.
 */
package unnamed;

import java.util.Vector;

public final class RecordBlock {
  private static final Object deletedMarker = new Integer(-2);
  private Vector records;

  public RecordBlock(int size) {
    this.records = new Vector(size);
  }

  public RecordBlock(byte[] data) throws RecordStoreException {
    try {
      ObjectStreamer os = new ObjectStreamer();
      os.setInputBytes(data);
      this.records = (Vector)os.readObject();
    }
    catch(Exception e) {
      // Any failure while decoding, including a failed cast to Vector, surfaces as
      // RecordStoreException carrying only the message.
      throw new RecordStoreException(e.getMessage());
    }
  }

  // Empty (null) slots are valid; only out-of-range or deleted slots are rejected.
  private void checkIndex(int index) {
    if (index < this.records.size()) {
      Object o = this.records.elementAt(index);
      if (o == null || !o.equals(deletedMarker)) {
        return;
      }
    }
    throw sneakyThrow(new RecordNotFoundException("Bad record " + index));
  }

  final int addRecord(byte[] data, int length) {
    // The slot is added empty first because checkIndex accepts null slots, which lets storeRecord
    // fill it.
    this.records.addElement(null);
    final int index = this.records.size() - 1;
    // Copies data[0..length).
    this.storeRecord(index, data, 0, length);
    return index;
  }

  final void storeRecord(int id,byte []data,int off,int len) 
  {
    checkIndex(id);
    // Stores a fresh copy, so later changes to the caller's array do not reach the record.
    byte []mem = new byte[len];
    int i = 0, j = off;
    while (i < len)
      mem[i++] = data[j++];
    records.setElementAt(mem,id);
  }

  final byte[] serialize() {
    try {
      ObjectStreamer os = new ObjectStreamer();
      os.setOutput(null);
      os.writeObject(this.records);
      return os.toByteArray();
    }
    catch(Exception e) {
      throw sneakyThrow(new RecordStoreException(e.getMessage()));
    }
  }

  final byte[] getRecord(int index) {
    checkIndex(index);
    return (byte[])this.records.elementAt(index);
  }

  final int getRecordCount() {
    return this.records.size();
  }

  final void deleteRecord(int index) {
    checkIndex(index);
    this.records.setElementAt(deletedMarker, index);
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
