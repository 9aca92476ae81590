// Stand-in for a Perforce server: one depot in memory per address, with its file revisions and
// change numbers. Nothing opens a socket.
package com.perforce.team.core.p4java;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class P4Server {

  static final class Revision {
    final byte[] myContent;
    final String myAction;
    final String myDescription;
    final long myTime;

    Revision(byte[] content, String action, String description, long time) {
      myContent = content;
      myAction = action;
      myDescription = description;
      myTime = time;
    }
  }

  private static final Map<String, P4Server> ourServers = new HashMap<String, P4Server>();

  private final Map<String, List<Revision>> myFiles = new TreeMap<String, List<Revision>>();
  private int myLastChange;

  static synchronized P4Server get(String address) {
    P4Server server = ourServers.get(address);
    if (server == null) {
      server = new P4Server();
      ourServers.put(address, server);
    }
    return server;
  }

  synchronized int nextChange() {
    return ++myLastChange;
  }

  synchronized List<Revision> revisions(String depotPath) {
    List<Revision> revisions = myFiles.get(depotPath);
    return revisions == null ? new ArrayList<Revision>() : new ArrayList<Revision>(revisions);
  }

  synchronized List<String> paths(String depotFolder) {
    List<String> paths = new ArrayList<String>();
    for (String path : myFiles.keySet()) {
      if (path.startsWith(depotFolder + "/")) { //$NON-NLS-1$
        paths.add(path);
      }
    }
    return paths;
  }

  /**
   * Adds one revision per depot path, a null content being a deletion, as one change.
   */
  synchronized int submit(Map<String, byte[]> contents, String description) {
    long time = System.currentTimeMillis();
    for (Map.Entry<String, byte[]> entry : contents.entrySet()) {
      List<Revision> revisions = myFiles.get(entry.getKey());
      if (revisions == null) {
        revisions = new ArrayList<Revision>();
        myFiles.put(entry.getKey(), revisions);
      }
      // A revision that follows a deletion is recorded here as an edit, while a Perforce server
      // records a file added again after its deletion as an add.
      String action = entry.getValue() == null ? IP4File.ACTION_DELETE : revisions.isEmpty() ? IP4File.ACTION_ADD : IP4File.ACTION_EDIT;
      revisions.add(new Revision(entry.getValue(), action, description, time));
    }
    return nextChange();
  }
}
