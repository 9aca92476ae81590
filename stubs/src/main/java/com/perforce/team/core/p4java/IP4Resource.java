// Stand-in for the Perforce plug-in: a resource mapped into a depot.
package com.perforce.team.core.p4java;

public interface IP4Resource {

  String getRemotePath();

  IP4Connection getConnection();
}
