/*
 * Walks record keys from 1 up to the block count taken at construction, skipping any key whose
 * getRecord throws. hasMoreElements does the advancing, so each nextElement must follow one call
 * to it.
 */
package unnamed;

import java.util.Enumeration;

public final class RecordIdEnumeration implements Enumeration {
  private IntKey current;
  private RecordFile store;
  private int nextId;
  private int count;

  public RecordIdEnumeration(RecordFile store) {
    this.store = store;
    this.nextId = 1;
    this.count = store.getBlockCount();
  }

  public final boolean hasMoreElements() {
    this.current = null;
    boolean hasMore = false;
    while(this.nextId < this.count) {
      try {
        IntKey id = new IntKey(this.nextId++);
        this.store.getRecord(id);
        this.current = id;
        hasMore = true;
        break;
      } catch(Exception ignored) { }
    }

    return hasMore;
  }

  public final Object nextElement() {
    return this.current;
  }
}
