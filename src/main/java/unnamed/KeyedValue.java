/*
 * Pairs a long handle with a value and streams the value through ObjectStreamer as a byte array
 * XOR-masked with a key derived from the handle. writeTo and the stream constructor mirror each
 * other: a leading 1, then the handle, then the masked serialized value.
 */
package unnamed;

import java.io.IOException;

public final class KeyedValue {
  static {
    new Object();
  }

  private long handle;
  private Object value;

  private byte[] keyBytes;
  private int keyHigh;
  private int position;

  public KeyedValue(long handle, Object value) {
    this.handle = handle;
    this.value = value;
  }

  public KeyedValue(ObjectStreamer os) throws IOException, CodedException {
    // Discards the leading value that writeTo writes as 1.
    os.readLong();
    handle = os.readLong();
    this.value = os.deserialize(xorEncrypt((byte[]) os.readObject()));
  }

  /**
   * Byte i is XORed with keyBytes[i % 8] + keyHigh * (i + 1), taken to 8 bits. The key bytes are
   * the handle least significant first, and keyHigh is its upper 32 bits. For example, byte 9 uses
   * keyBytes[1] + keyHigh * 10. XOR undoes itself, so the same call masks and unmasks for the same
   * handle.
   */
  private byte[] xorEncrypt(byte[] inBuf) {
    keyBytes = new byte[8];
    long h = handle;

    for (int i = 0; i < 8; i++) {
      keyBytes[i] = (byte) (h & 0xff);
      h >>= 8;
    }

    keyHigh = (int) (handle >> 32);
    // Resetting position on each call makes every buffer start from the same keystream.
    position = 0;
    byte[] outBuf = new byte[inBuf.length];

    for (int i = 0; i < inBuf.length; i++) {
      byte b = inBuf[i];
      b &= 0xff;

      int j = position % 8;
      position += 1;
      b ^= keyBytes[j] + keyHigh * (position);

      int c = b & 0xff;
      outBuf[i] = (byte) c;
    }

    return outBuf;
  }

  public final Object getValue() {
    return value;
  }

  public final void writeTo(ObjectStreamer os) throws IOException {
    os.writeCompactLong(1);
    os.writeCompactLong(handle);
    byte[] b = os.serialize(value);
    os.writeObject(xorEncrypt(b));
  }

  public final boolean hasSameHandle(KeyedValue kv) {
    return handle == kv.handle;
  }
}
