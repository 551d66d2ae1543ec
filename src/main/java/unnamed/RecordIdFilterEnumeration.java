/*
 * Turns store ids from a RecordEnumeration into keys by subtracting lowerBound, skipping ids at or
 * below it and ids whose read throws; for example, with lowerBound 1, id 3 becomes key 2.
 * hasMoreElements advances, and nextElement returns the key it found.
 */
package unnamed;

import java.util.Enumeration;

public final class RecordIdFilterEnumeration implements Enumeration {
  private IntKey current;
  private RecordEnumeration cursor;
  private int lowerBound;

  public RecordIdFilterEnumeration(RecordEnumeration delegate, int minId) {
    this.cursor = delegate;
    this.lowerBound = minId;
  }

  public final boolean hasMoreElements() {
    this.current = null;
    boolean advanced = false;

    while(advanced  = this.cursor.hasNextElement()) {
      try {
        int rid = this.cursor.nextRecordId();
        if(rid > this.lowerBound) {
          this.current = new IntKey(rid - this.lowerBound);
          return advanced;
        }
      }
      catch(Exception ignored) { }
    }

    return advanced;
  }

  public final Object nextElement() {
    return this.current;
  }
}
