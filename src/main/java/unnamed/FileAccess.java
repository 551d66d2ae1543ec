package unnamed;

import java.io.File;

public final class FileAccess implements Connection {
  private File file;

  public FileAccess(String name) {
    final String prefix = "file://";
    String path = name.toLowerCase().startsWith(prefix) ? name.substring(prefix.length()) : name;
    this.file = new File(path);
  }

  public final boolean isWritable() {
    return this.file.canWrite();
  }

  // nothing is held open
  public final void close() {
  }
}
