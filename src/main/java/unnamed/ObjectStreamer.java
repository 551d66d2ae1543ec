/*
 * Reads and writes a compact binary format over data streams. Each value starts with one byte.
 * Below 0x80 it is an integer packed by writeCompactLong. From 0x80 up it is a tag that readTagged
 * dispatches on. writeObject and readObject recurse for container elements. serialize and
 * deserialize briefly swap in a byte buffer, so a nested value can be encoded in the middle of a
 * larger stream and the outer stream then resumes. Checked exceptions from writing leave through
 * rethrow without being declared.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class ObjectStreamer {
  private DataOutputStream output = null;
  private DataInputStream input = null;
  private ByteArrayOutputStream buffer = null;

  /**
   * Each case must mirror the layout writeObject emits for the same tag; container cases recurse
   * through readObject.
   */
  private Object readTagged(int tag) throws IOException, CodedException {
    switch (tag) {
    case 0x80: // nullTag
      return null;

    case 0x81: { // byteArrayTag
      // The length is an unsigned short, which matches the 65535-byte limit applied when writing.
      int length = input.readUnsignedShort();
      byte[] array = new byte[length];
      input.readFully(array);
      return array;
    }

    case 0x84: // stringTag
      return input.readUTF();

    case 0x82: { // vectorTag
      // The element count is a single unsigned byte, hence the 255-element limit in writeObject.
      int size = input.readUnsignedByte();
      Vector v = new Vector(size);
      for (int i = 0; i < size; i++) {
        v.addElement(readObject());
      }
      return v;
    }

    case 0x83: { // coded exception tag
      // An element that failed when written is replayed here as a thrown CodedException, so
      // reading any container that holds one fails as a whole.
      int errorCode = (int) readLong();
      Object detail = readObject(); // String or detail object
      throw new CodedException(errorCode, detail);
    }

    case 0x85: // full 64-bit long
      return new Long(input.readLong());

    case 0x87: { // int[] array
      int size = readArraySize();
      Vector values = new Vector();
      for (int i = 0; i < size; i++) {
        values.addElement(new Integer((int) readLong()));
      }
      int[] a = new int[size];
      for (int i = 0; i < size; i++) {
        a[i] = ((Integer) values.elementAt(i)).intValue();
      }
      return a;
    }

    case 0x88: // KeyedValue
      // KeyedValue's constructor reads its own fields from this streamer.
      return new KeyedValue(this);

    case 0x89: { // Object array
      int size = readArraySize();
      Vector values = new Vector();
      for (int i = 0; i < size; i++) {
        values.addElement(readObject());
      }
      Object[] a = new Object[size];
      values.copyInto(a);
      return a;
    }

    default:
      throw new IOException("Streamer unsupported object type: " + tag);
    }
  }

  /**
   * Array lengths are stored as compact longs; a negative or int-overflowing length counts as
   * corruption and nothing is allocated.
   */
  private int readArraySize() throws IOException, CodedException {
    long size = readLong();
    if (size < 0 || size > Integer.MAX_VALUE) {
      throw new IOException("Stream corrupt");
    }
    return (int) size;
  }

  /**
   * Writes a coded-exception record in place of a value that failed, keeping the container's
   * element count right; a null detail is written as an empty string.
   */
  private void writeThrowable(Throwable t) throws IOException {
    output.writeByte(0x83);
    CodedException excp = CodedException.wrap(3003, t);
    writeCompactLong(excp.getErrorCode());
    Object detail = excp.getDetail();
    writeObject((detail == null) ? "" : detail);
  }

  private void writeIntArray(int[] array) throws IOException {
    output.writeByte(0x87);
    writeCompactLong(array.length);
    for (int i = 0; i < array.length; i++) {
      writeCompactLong(array[i]);
    }
  }

  /**
   * Picks the shortest form by range. -32..31 takes one byte (value+32, 0x00-0x3f). -4096..4095
   * takes two bytes, the first in 0x40-0x5f. Values within 2^28 take four bytes, the first in
   * 0x60-0x7f. Anything else is tag 0x85 plus eight raw bytes. For example, 100 becomes
   * 100+4096=0x1064, written as 0x50 0x64.
   */
  public final void writeCompactLong(long l) throws IOException {
    if (l >= -32 && l < 32) {
      output.writeByte((int) l + 32);
    } else if (l >= -4096 && l < 4096) {
      l += 4096;
      output.writeByte((byte) ((l >> 8) + 64));
      output.writeByte((byte) (l & 0xff));
    } else if (l >= -268435456 && l < 268435456) {
      l += 268435456;
      output.writeByte((byte) ((l >> 24) + 96));
      output.writeByte((byte) ((l >> 16) & 0xff));
      output.writeByte((byte) ((l >> 8) & 0xff));
      output.writeByte((byte) (l & 0xff));
    } else {
      output.writeByte(0x85);
      output.writeLong(l);
    }
  }

  public final void setInput(DataInputStream dis) {
    // The previous input is closed, and any failure to close it is ignored, before the new one is
    // adopted.
    if (input != null) {
      try {
        input.close();
      } catch (Exception x) {
      }
      ;
      input = null;
    }

    input = dis;
  }

  public final void setOutput(DataOutputStream dos) {
    if (output != null) {
      try {
        output.close();
      } catch (Exception x) {
      }
      ;
      output = null;
    }

    // A null stream means writing into a fresh in-memory buffer, which toByteArray later returns.
    if (dos != null) {
      output = dos;
    } else {
      buffer = new ByteArrayOutputStream();
      output = new DataOutputStream(buffer);
    }
  }

  public final void setInputBytes(byte[] data) {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

    if (input != null) {
      try {
        input.close();
      } catch (Exception x) {
      }
      ;
      input = null;
    }

    input = dis;
  }

  /**
   * Returns null unless setOutput(null) has created the buffer.
   */
  public final byte[] toByteArray() {
    if (buffer != null)
      return buffer.toByteArray();
    else
      return null;
  }

  public final byte[] serialize(Object obj) {
    try {
      // Saves the caller's stream so nested encoding, as KeyedValue.writeTo does inside
      // writeObject, leaves it untouched.
      DataOutputStream savedOutput = output;
      ByteArrayOutputStream savedBuffer = buffer;
      try {
        // Clearing output first stops setOutput from closing the caller's saved stream.
        output = null;
        setOutput(null);
        writeObject(obj);
        output.flush();
        return buffer.toByteArray();
      } finally {
        output = savedOutput;
        buffer = savedBuffer;
      }
    } catch (Throwable t) {
      // rethrow never returns; the throw only satisfies the compiler, and checked exceptions pass
      // through unchanged.
      throw rethrow(t);
    }
  }

  public final Object readObject() throws IOException, CodedException {
    Object value;
    int tag = input.readUnsignedByte();

    // Bit 7 clear means an inline integer, and bits 6 and 5 choose the one-, two- or four-byte
    // form. For example, 0x25 reads as 5, and 0x50 0x64 reads as 0x64+(0x10<<8)-0x1000=100.
    if ((tag & 0x80) == 0) {
      if ((tag & 0x40) == 0) {
        int c = tag - 0x20;
        value = new Integer(c);
      } else if ((tag & 0x60) == 0x40) {
        int n = input.readUnsignedByte() + ((tag & 0x1f) << 8);
        value = new Integer(n - 0x1000); // 13-bit integer
      } else {
        int n = ((tag & 0x1f) << 24) + (input.readUnsignedByte() << 16)
            + (input.readUnsignedByte() << 8) + input.readUnsignedByte();
        value = new Integer(n - 0x10000000); // 29-bit integer
      }
    } else {
      value = readTagged(tag);
    }

    return value;
  }

  public final Object deserialize(byte[] data) throws IOException, CodedException {
    DataInputStream savedInput = input;
    try {
      // As in serialize, nulling input keeps setInputBytes from closing the saved stream.
      input = null;
      setInputBytes(data);
      return readObject();
    } finally {
      input = savedInput;
    }
  }

  /**
   * Types not handled below fall back to their toString as a string record, and anything that is
   * not already a String is noted on the console.
   */
  public final void writeObject(Object obj) {
    try {
      if (obj == null) {
        output.writeByte(0x80);
      } else if (obj instanceof Byte) {
        writeCompactLong(((Byte) obj).byteValue());
      } else if (obj instanceof Short) {
        writeCompactLong(((Short) obj).shortValue());
      } else if (obj instanceof Integer) {
        writeCompactLong(((Integer) obj).longValue());
      } else if (obj instanceof Long) {
        writeCompactLong(((Long) obj).longValue());
      } else if (obj instanceof Unstreamable) {
        // these objects are written as null, so a count written before them still matches
        output.writeByte(0x80);
      } else if (obj instanceof byte[]) {
        byte[] a = (byte[]) obj;
        // The length must fit the unsigned short written after the tag.
        if (a.length > 65535) {
          throw new IOException("Object too large to stream");
        }

        output.writeByte(0x81);
        output.writeShort(a.length);
        output.write((byte[]) obj);
      } else if (obj instanceof int[]) {
        writeIntArray((int[]) obj);
      } else if (obj instanceof Object[]) {
        Object[] a = (Object[]) obj;
        output.writeByte(0x89);
        writeCompactLong(a.length);
        for (int i = 0; i < a.length; i++) {
          // A failing element is written as a coded exception, or as its text if that fails too,
          // so the count already written still matches.
          try {
            writeObject(a[i]);
          } catch (Exception x) {
            try {
              writeThrowable(x);
            } catch (Exception ignore) {
              String s = ignore.toString();
              output.writeByte(0x84);
              output.writeUTF(s);
            }
          }
        }
      } else if (obj instanceof Vector) {
        output.writeByte(0x82);
        Vector v = (Vector) obj;
        int size = v.size();
        if (size > 255) {
          throw new IOException("Too many objects to stream");
        }

        output.writeByte(size);
        for (int i = 0; i < size; i++) {
          Object o = null;
          try {
            try {
              o = v.elementAt(i);
              writeObject(o);
            } catch (Exception x) {
              writeThrowable(x);
            }
          } catch (Exception ignore) {
            String s = ignore.toString();
            output.writeByte(0x84);
            output.writeUTF(s);
          }
        }
      } else if (obj instanceof KeyedValue) {
        // The tag is followed by whatever KeyedValue.writeTo emits, which its stream constructor
        // reads back.
        output.writeByte(0x88);
        ((KeyedValue) obj).writeTo(this);
      } else {
        String s = obj.toString();
        output.writeByte(0x84);
        output.writeUTF(s);
        if (obj instanceof String == false) {
          System.out.println("ObjectStreamer using String for class " + obj.getClass().getName());
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Accepts only integer values: compact forms decode to Integer and tag 0x85 to Long; anything
   * else means the stream is out of step.
   */
  public final long readLong() throws IOException, CodedException {
    long value;
    Object obj = readObject();
    if (obj instanceof Integer)
      value = ((Integer) obj).intValue();
    else if (obj instanceof Long)
      value = ((Long) obj).longValue();
    else
      throw new IOException("Stream corrupt");

    return value;
  }

  // passes checked exceptions on without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the throwable propagates as it is, checked or not.
    throw (T) thrown;
  }
}
