package jetbrains.teamcity.vcs.p4;

/**
 * Names Perforce files for the remote-run server.
 */
public class P4SyncInfo {

  /**
   * The remote id of a depot file on a server, e.g. "localhost:1666//depot/app/a.txt".
   */
  public static String getId(String serverAddress, String depotPath) {
    return serverAddress + depotPath;
  }
}
