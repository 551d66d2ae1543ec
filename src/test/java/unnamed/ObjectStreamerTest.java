package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectStreamerTest {

  /** A registration message as LicenceManager.register writes it, read back as the stand-in reads it. */
  @Test
  public void registrationMessageRoundTrip() throws Exception {
    Vector<Object> fields = new Vector<Object>();
    fields.addElement("user@example.org");
    fields.addElement(Integer.valueOf(-5000));
    fields.addElement(null);
    fields.addElement(new byte[] {1, 2, 3});
    long handle = 0x1234567890abcdefL;

    ObjectStreamer out = new ObjectStreamer();
    out.setOutput(null);
    out.writeObject(Integer.valueOf(8));
    out.writeObject(Long.valueOf(VersionParser.parseVersion("1.6.36")));
    out.writeObject(Byte.valueOf((byte) 1));
    out.writeObject(new KeyedValue(handle, fields));
    byte[] body = out.toByteArray();

    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(body));
    ObjectStreamer in = new ObjectStreamer();
    in.setInput(dis);
    assertEquals(Integer.valueOf(8), in.readObject());
    assertEquals(Long.valueOf(0x0001000600240000L), in.readObject());
    assertEquals(Integer.valueOf(1), in.readObject());
    KeyedValue request = (KeyedValue) in.readObject();
    Vector<?> read = (Vector<?>) request.getValue();
    assertEquals("user@example.org", read.elementAt(0));
    assertEquals(Integer.valueOf(-5000), read.elementAt(1));
    assertEquals(null, read.elementAt(2));
    assertEquals(3, ((byte[]) read.elementAt(3))[2]);

    // The reply must carry the request's handle, which the client checks.
    ObjectStreamer reply = new ObjectStreamer();
    reply.setOutput(null);
    reply.writeObject(new KeyedValue(handle, new Vector<Object>()));
    reply.setInputBytes(reply.toByteArray());
    KeyedValue answer = (KeyedValue) reply.readObject();
    assertTrue(answer.hasSameHandle(request));
    assertFalse(new KeyedValue(handle + 1, null).hasSameHandle(request));
  }

  /** An element that is not streamed reads back as null; the elements after it keep their places. */
  @Test
  public void unstreamableElementKeepsTheRestInPlace() throws Exception {
    Vector<Object> v = new Vector<Object>(Arrays.asList(new Unstreamable() {}, "after"));
    ObjectStreamer os = new ObjectStreamer();
    assertEquals(Arrays.asList(null, "after"), os.deserialize(os.serialize(v)));
  }

  /** A version part that is no number counts as 0, and the parts after it still count. */
  @Test
  public void versionPartsAfterAnOddOneStillCount() {
    assertEquals(0x0001000000240000L, VersionParser.parseVersion("1.6 .36"));
  }
}
