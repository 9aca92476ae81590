package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.buildServer.vcs.patches.Patcher;

/**
 * Writes into the local files the content they had when a remote-run session was written, and
 * remembers what each file it changed held before, so that an undo patch can put it back.
 */
public class LocalPatcher implements Patcher {

  private final File myBaseDir;
  private IRemoteRunSessionData mySession;
  private final Map<File, byte[]> myPrevious = new LinkedHashMap<File, byte[]>();

  LocalPatcher(File baseDir, IRemoteRunSessionData session) {
    myBaseDir = baseDir;
    mySession = session;
  }

  /**
   * A file whose content already is the session's is left alone; a null content removes the file.
   */
  public void applyPatch() throws IOException {
    if (mySession == null) {
      throw new IOException("The patcher is closed"); //$NON-NLS-1$
    }
    for (String path : mySession.getPaths()) {
      File file = resolve(path);
      byte[] previous = file.exists() ? Files.readAllBytes(file.toPath()) : null;
      byte[] content = mySession.getContent(path);
      if (!Arrays.equals(previous, content)) {
        myPrevious.put(file, previous);
        write(file, content);
      }
    }
  }

  public void close() {
    mySession = null;
  }

  /**
   * The undo patch writes back what the files held before this patch changed them.
   */
  public Patcher createUndoPatcher() {
    final Map<File, byte[]> previous = new LinkedHashMap<File, byte[]>(myPrevious);
    return new Patcher() {
      public void applyPatch() throws IOException {
        for (Map.Entry<File, byte[]> entry : previous.entrySet()) {
          write(entry.getKey(), entry.getValue());
        }
      }
    };
  }

  private File resolve(String path) {
    File file = new File(path);
    return file.isAbsolute() ? file : new File(myBaseDir, path);
  }

  private static void write(File file, byte[] content) throws IOException {
    if (content == null) {
      Files.deleteIfExists(file.toPath());
    } else {
      Files.write(file.toPath(), content);
    }
  }
}
