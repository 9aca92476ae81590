package jetbrains.teamcity.core.remote;

import java.io.File;

public class PatcherHelper {

  /**
   * A patcher of the session's files; relative paths are taken from the base folder.
   */
  public static LocalPatcher createPatcher(File baseDir, IRemoteRunSessionData session) {
    return new LocalPatcher(baseDir, session);
  }
}
