/*
 * Keeps records in a RecordStore opened through AppContext and caches their bytes in a Hashtable.
 * The first record is a header holding leading check bytes, a version, a base offset and metadata
 * text. Callers use keys that recordToBlock turns into store ids by adding the base offset, so the
 * header never shows as a record. open must run first: it creates or reads the header and makes a
 * fresh cache, and flush and close write the header back when it has changed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class RecordFile implements RecordSource {
	/**
	 * Shared by every RecordFile and reused by progressFor; enumerate and trace report steps out
	 * of 10 on it.
	 */
	private static ProgressItem progressItem;
  /**
   * Bytes 0 to 3 are compared on read, byte 4 holds the version, byte 5 the base offset, and byte
   * 6 is checked in flush; metadata text follows byte 11.
   */
  private static byte defaultHeader[] = {127, 114, 115, 109, 6, 1, 0, 0, 0, 0, 0, 0 };
  private static int headerSize = defaultHeader.length;
  protected Hashtable cache = null;
  protected byte headerBytes[] = null;
  protected int accessMode = 1;
  protected int baseOffset;
  protected int cachedNextId;
  private int headerId;
  private byte version = 6;
  private SettingsMap metadata;
  private RecordStore storage;
  private RecordCodec codec;
  private AppContext manager;
  private String name;
  private String metadataText;
  protected boolean dirty;

  public RecordFile(AppContext manager, String name) {
    this.name = name;
    this.manager = manager;
    this.dirty = false;
  }

  public static FormItem progressFor(String prompt) {
    if(progressItem == null) {
      progressItem = new ProgressItem(prompt,false,10,0);
    } else {
      progressItem.setLabel(prompt);
      progressItem.setProgress(0);
    }
    return progressItem;
  }

  protected final int allocateBlock(byte[] data, int count) {
    return this.storage.addRecord(data, count);
  }

  public IntKey addRecord(byte[] obj) {
    int i = this.storage.addRecord(obj, obj.length);
    // Keys are store ids less baseOffset; with the header at id 1 and a base offset of 1, store id
    // 2 is key 1.
    IntKey id = new IntKey(i - this.baseOffset);
    this.cacheRecord(id, obj);
    return id;
  }

  public Enumeration enumerate(RecordFilter filter, RecordComparator comparator) {
   	if(progressItem != null) {
   		progressItem.setProgress(1);
   	}
    Enumeration answer;
    // ZeroComparator takes a path that visits ids in ascending order, keeping those the filter
    // passes.
    if(comparator instanceof ZeroComparator) {
      answer = new RecordIdEnumeration(this);
      if(filter != null) {
        answer = CompressedRecordFile.filterAndSort(this, answer, filter, null);
      }
      if(progressItem != null) {
      	progressItem.setProgress(10);
      }
    }
    else {
    	if(progressItem != null) {
    		progressItem.setProgress(6);
    	}
      // Any other comparator uses the store's own enumeration, and its ids are shifted down by
      // baseOffset with the header left out.
      RecordEnumeration inner = this.storage.enumerateRecords(filter, comparator);
      answer = new RecordIdFilterEnumeration(inner, this.baseOffset);
    	if(progressItem != null) {
    		progressItem.setProgress(8);
    	}
    	
    	if(progressItem != null) {
    		progressItem.setProgress(10);
    	}
     }
    return answer;
  }

  protected void reset() {
    this.cachedNextId = -1;
  }

  protected final void writeBlock(int id, byte[] data, int length) {
    this.storage.setRecord(id, data, length);
  }

  public void updateRecord(IntKey id, byte[] data) {
    int block = this.recordToBlock(id);
    this.storage.setRecord(block, data, data.length);
    this.cacheRecord(id, data);
  }

  public final void open(RecordCodec codec) {
    this.reset();
    this.codec = codec;
    this.storage = this.manager.openRecordStore(this.name);
    // A store whose next id is 1 gets a new header whose id becomes the base offset; otherwise the
    // offset is read from the stored header.
    if(this.storage.getNextRecordId() == 1) {
      this.baseOffset = this.createHeader();
      this.cachedNextId = 1;
    }
    else {
      this.baseOffset = this.readHeader();
    }
    this.cache = new Hashtable();
    // Raises a version below 6 step by step into header byte 4 and marks the header dirty so that
    // flush writes it.
    for(;this.version < 6;) {
      ++this.version;
      this.headerBytes[4] = this.version;
      this.dirty = true;
    }
  }

  protected final byte[] readBlock(int i) {
    return this.storage.getRecord(i);
  }

  public byte[] getRecord(IntKey id) {
    // A cache hit returns the stored array object itself, so repeated calls can hand out the same
    // array.
    byte[] obj = (byte[])this.cache.get(id);
    if(obj == null) {
      int block = this.recordToBlock(id);
      obj = this.storage.getRecord(block);
      this.cacheRecord(id, obj);
    }

   return obj;
  }

  protected int createHeader() {
    this.headerBytes = new byte[headerSize];
    this.dirty = true;
    for(int i = 0;i < headerSize;++i) {
      this.headerBytes[i] = defaultHeader[i];
    }
    this.metadataText = "";
    this.metadata = new SettingsMap(this.metadataText);
    // The header record is padded with zeros to at least 200 bytes; readHeader trims trailing
    // zeros, so the padding never shows as metadata.
    byte[] data = new byte[Math.max(200, this.headerBytes.length)];
    System.arraycopy(this.headerBytes, 0, data, 0, this.headerBytes.length);
    this.headerId = this.storage.addRecord(data, data.length);
    return this.headerId;
  }

  protected int recordToBlock(IntKey id) {
    return id.getValue() + this.baseOffset;
  }

  protected final void removeBlock(int i) {
    this.storage.deleteRecord(i);
  }

  /**
   * On OutOfMemoryError the whole cache is dropped and the put is retried once in a new table;
   * records lost this way are read from the store again on the next getRecord.
   */
  protected final void cacheRecord(IntKey id, byte[] obj) {
    try {
      this.cache.put(id, obj);
    } catch(OutOfMemoryError e) {
      this.cache = null;
      this.cache = new Hashtable();
      System.out.println("Cleared RSM cache on OutOfMemory");
      this.cache.put(id, obj);
    }

   }

  protected int readHeader() {
    boolean blankHeader = false;
    this.metadataText = "";
    int storedOffset = 0;
    this.headerId = 1;
    byte[] data;
    try {
      // The header is expected at record 1; only RecordNotFoundException marks it blank, and other
      // failures propagate.
      data = this.storage.getRecord(this.headerId);
    } catch(Exception e) {
      if(!(e instanceof RecordNotFoundException)) {
        throw e;
      }
      blankHeader = true;
      data = null;
    }

    if(!blankHeader) {
      try {
        for(int pos = 0;pos < 4;++pos) {
          if(data[pos] != defaultHeader[pos]) {
            blankHeader = true;
            break;
          }
        }
      } catch(Exception e) {
        // a missing or too short header counts as blank
        blankHeader = true;
      }
    }

    // A blank header leaves headerBytes null, base offset 0 and empty metadata, and flush then
    // never writes a header.
    if(blankHeader) {
      this.headerBytes = null;
    }
     else
     {
      storedOffset = data[5];
      this.headerBytes = data;
      this.version = data[4];
      // A version 1 header is raised to 2 in place, and its metadata is not read.
      if(data[4] == 1) {
        data[4] = 2;
        this.dirty = true;
      }
      else {
        int max = data.length;
        // Trailing zero bytes are cut before the metadata is read; for example, a 200-byte header
        // with three text bytes after byte 11 gives max 15 and a three-byte text.
        while(data[max - 1] == 0 && max > headerSize) {
          --max;
        }
        if(max > headerSize) {
          this.metadataText = new String(data, headerSize, max - headerSize);
        }
      }
    }

    this.metadata = new SettingsMap(this.metadataText);
    return storedOffset;
  }

  public final void setAccessMode(int mode) {
    if(mode == 1) {
      this.flush();
    }
    this.accessMode = mode;
  }

  public void deleteRecord(IntKey id) {
    int block = this.recordToBlock(id);
    this.storage.deleteRecord(block);
    this.cache.remove(id);
  }

  public void flush() {
    if(this.headerBytes != null) {
      String text = this.metadata.toString();
      if(!text.equals(this.metadataText)) {
        this.dirty = true;
        // Uses the platform default charset, matching the String decoding in readHeader.
        byte[] data = text.getBytes();
        byte[] newData = new byte[defaultHeader.length + data.length];
        System.arraycopy(this.headerBytes, 0, newData, 0, headerSize);
        System.arraycopy(data, 0, newData, headerSize, data.length);
        this.headerBytes = newData;
        this.metadataText = text;
      }

      if(this.dirty) {
        if(this.headerBytes[6] == 0 && this instanceof CompressedRecordFile) {
          System.out.println("**** WARNING recsPerBlockZero " + this.name);
        }

        byte[] data = this.headerBytes;
        int size = this.headerBytes.length;
        int oldSize = this.storage.getRecordSize(this.headerId);
        // A shorter header is padded with zeros to the stored size, and readHeader trims them away
        // again.
        if(size < oldSize) {
          data = new byte[oldSize];
          System.arraycopy(this.headerBytes, 0, data, 0, size);
        }

        this.storage.setRecord(this.headerId, data, data.length);
        this.dirty = false;
      }
    }
  }

  public final void trace(int i) {
  	if(progressItem != null) {
   		progressItem.setProgress(i);
  	}
  }
  
  public int getRecordCount() {
    return this.storage.getNumRecords() - this.baseOffset;
  }
  
  protected final int getBlockSize(int i) {
    return this.storage.getRecordSize(i);
  }

  public int getBlockCount() {
    return this.storage.getNextRecordId();
  }

  /**
   * Closes, deletes and reopens the store with the same codec, so a new header and cache follow;
   * any failure is rethrown as an undeclared Exception.
   */
  public final void deleteAll() {
    try {
      this.close();
      this.manager.deleteRecordStore(this.name);
      this.open(this.codec);
    } catch(Exception e) {
      throw sneakyThrow(new Exception("Failed deleteAll " + e));
    }
  }

  /**
   * Errors from flushing and closing are ignored, so the store and cache are released in every
   * case; after this, record calls need open again.
   */
  public final void close() {
    if(this.storage != null) {
      try {
        this.flush();
      } catch(Exception t) {
      }

      try {
        this.storage.closeRecordStore();
      } catch(Exception t) {
      }

      this.storage = null;
    }

    this.cache = null;
  }

  public final int getCapacity() {
    return this.storage != null ? Integer.MAX_VALUE : -1;
  }

  public final SettingsMap getMetadata() {
    return this.metadata;
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
