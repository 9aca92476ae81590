// Stand-in for the Perforce plug-in: a client workspace on a server.
package com.perforce.team.core.p4java;

import org.eclipse.core.runtime.CoreException;

public interface IP4Connection {

  String getAddress();

  IP4PendingChangelist[] getCachedPendingChangelists();

  IP4PendingChangelist createPendingChangelist(String description);

  /** Brings every depot file under the client's folder to its head revision, opened files aside. */
  void sync() throws CoreException;
}
