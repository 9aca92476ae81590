// Stand-in for the Perforce plug-in: a client's pending changelist, its shelf and its submit.
package com.perforce.team.core.p4java;

import org.eclipse.core.runtime.CoreException;

public interface IP4PendingChangelist extends IP4Changelist {

  boolean isShelved();

  IP4ShelvedChangelist getShelvedChanges();

  /** Shelves the content of every file opened in this changelist. */
  void shelve() throws CoreException;

  /** Submits the given files of this changelist as one new change with the comment. */
  void submit(String comment, IP4File[] files) throws CoreException;
}
