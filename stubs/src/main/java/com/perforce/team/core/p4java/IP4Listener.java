// Stand-in for the Perforce plug-in: receives the workspace's Perforce events.
package com.perforce.team.core.p4java;

public interface IP4Listener {

  void resoureChanged(P4Event event);

  String getName();
}
