// Stand-in for the Perforce plug-in: a changelist.
package com.perforce.team.core.p4java;

public interface IP4Changelist {

  /** 0 for the default changelist. */
  int getId();

  String getName();

  String getDescription();

  /** The first line of the description, null when there is no description. */
  String getShortDescription();

  boolean isDefault();

  IP4Resource[] members();
}
