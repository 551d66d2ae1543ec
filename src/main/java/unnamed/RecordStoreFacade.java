/*
 * Turns form fields into record bytes with RecordCodec.serialize, hands them to RecordFile, and
 * reads them back through a RecordCodec. insertRecord returns the IntKey that RecordFile.addRecord
 * gives as the key.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Thin wrapper over RecordFile. Record handles are passed in as Object and must be IntKey
 * instances, or the cast throws ClassCastException.
 */
public final class RecordStoreFacade {
  private RecordFile store;
  private RecordCodec codec;
  private int maxRecords;

  public RecordStoreFacade(RecordFile store, RecordCodec codec) {
    this.store = store;
    this.codec = codec;
    // With this cap, insertRecord refuses only once the count reaches Integer.MAX_VALUE.
    this.maxRecords = Integer.MAX_VALUE;
  }

  public final int open() {
    this.store.open(this.codec);
    return 3;
  }

  public final FormItem readField(Object key, int fieldIndex) {
    int i = fieldIndex;
    // A field index of -1 reads field 0 instead.
    if(fieldIndex == -1) {
      i = 0;
    }

    byte[] data = this.store.getRecord((IntKey)key);
    return this.codec.readField(data, i);
  }

  public final Object insertRecord(FormItem[] fields) {
    // Checked before serializing, so an insert over the limit writes nothing and throws an
    // undeclared Exception.
    if(this.store.getRecordCount() >= this.maxRecords) {
      throw sneakyThrow(new Exception("A maximum of " + this.maxRecords + " records is allowed."));
    }

    byte[] data = RecordCodec.serialize(fields);
    return this.store.addRecord(data);
  }

  public final Enumeration enumerateRecords(RecordFilter filter, RecordComparator comparator) {
    return this.store.enumerate(filter, comparator);
  }

  public final void setMode(int mode) {
    this.store.setAccessMode(mode);
  }

  public final void deleteRecord(Object key) {
    this.store.deleteRecord((IntKey)key);
  }

  public final void updateRecord(Object key, FormItem[] fields) {
    // Replaces the whole record: every field is serialized again, not only the changed ones.
    byte[] data = RecordCodec.serialize(fields);
    this.store.updateRecord((IntKey)key, data);
  }

  /**
   * Decodes with the codec passed in, not the facade's own, so the caller chooses the field
   * layout.
   */
  public final FormItem[] readRecord(Object key, RecordCodec codec) {
    return codec.readRecord(this.store.getRecord((IntKey)key));
  }

  public final void close() {
    this.store.close();
  }

  public final RecordCodec getCodec() {
    return this.codec;
  }

  public final int getCapacity() {
    return this.store.getCapacity();
  }

  public final void deleteAll() {
    this.store.deleteAll();
  }

  public final SettingsMap getMetadata() {
    return this.store.getMetadata();
  }

  public final int getRecordCount() {
    return this.store.getRecordCount();
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
