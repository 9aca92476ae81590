// Stand-in for the Perforce plug-in: the shelved files of a pending changelist.
package com.perforce.team.core.p4java;

public interface IP4ShelvedChangelist {

  /** Reads the shelved files again. */
  void refresh();

  IP4Resource[] members();
}
