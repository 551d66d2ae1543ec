/*
 * Looks up strings in one shared Hashtable by the low 16 bits of an int flag value, and decorates
 * the result with the separator or spaces according to bits 16 to 19.
 */
package unnamed;

import java.util.Hashtable;

public final class FlagTable extends Hashtable {
  public static FlagTable instance = new FlagTable();

  private String separator = "\n";

  public static String getFlagString(int flags) {
    FlagTable table = instance;
    Integer key = new Integer(flags);

    // With no bits above 0xffff the whole value is the key. Otherwise only the low half is looked
    // up. For example, 0x30005 looks up key 5 and puts the separator before and after it. Spaces
    // are inserted after newlines, so a leading space ends up in front of a leading newline.
    if (((flags) & ~0xffff) == 0) {
      return (String) table.get(key);
    } else {
      key = new Integer(flags & 0xffff);
      StringBuffer sb = new StringBuffer((String) table.get(key));

      if ((flags & 0x10000) != 0)
        sb.insert(0, table.separator); // leading new-line
      if ((flags & 0x20000) != 0)
        sb.append(table.separator); // trailing new-line

      if ((flags & 0x40000) != 0)
        sb.insert(0, " "); // leading space
      if ((flags & 0x80000) != 0)
        sb.append(" "); // trailing space

      return sb.toString();
    }
  }
}
