// Stand-in for the maker's utility library: the one call this project uses.
package jetbrains.buildServer.util;

import java.io.Closeable;
import java.io.IOException;

public final class FileUtil {

  private FileUtil() {
  }

  /**
   * Closes the stream and ignores a failure to do so. A null stream is skipped.
   */
  public static void close(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        // nothing to do: the stream is given up either way
      }
    }
  }
}
