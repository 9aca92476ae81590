// Stand-in for the Perforce plug-in: what happened to which changelists.
package com.perforce.team.core.p4java;

public class P4Event {

  public enum EventType {
    CHANGED, REFRESHED, CREATE_CHANGELIST, DELETE_CHANGELIST
  }

  private final EventType myType;
  private final IP4Changelist[] myChangelists;

  public P4Event(EventType type, IP4Changelist... changelists) {
    myType = type;
    myChangelists = changelists;
  }

  public EventType getType() {
    return myType;
  }

  public IP4Changelist[] getChangelists() {
    return myChangelists;
  }
}
