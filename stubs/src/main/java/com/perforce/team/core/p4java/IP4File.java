// Stand-in for the Perforce plug-in: a client file, its revisions and its opened state.
package com.perforce.team.core.p4java;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public interface IP4File extends IP4Resource {

  String ACTION_ADD = "add"; //$NON-NLS-1$
  String ACTION_EDIT = "edit"; //$NON-NLS-1$
  String ACTION_DELETE = "delete"; //$NON-NLS-1$

  String getLocalPath();

  IFile getLocalFileForLocation();

  /** 0 when the client has no revision of the file. */
  int getHaveRevision();

  /** 0 when the depot has no revision of the file. */
  int getHeadRevision();

  /** The time of the head revision in milliseconds, 0 without one. */
  long getHeadTime();

  /** The action of the head revision, null without one. */
  String getHeadAction();

  /** The description of the change that made the head revision, null without one. */
  String getHeadDescription();

  /** The pending changelist the file is opened in, null when it is not opened. */
  IP4Changelist getChangelist();

  boolean isOpened();

  /** The action the file is opened for, null when it is not opened. */
  String getAction();

  /** The content of a depot revision, empty for no revision or a deleted one. */
  InputStream getRemoteContents(int revision);

  /** Opens the file for edit in the default changelist and makes it writable. */
  void edit() throws CoreException;

  /** Opens the local file for add in the default changelist. */
  void add() throws CoreException;

  /** Opens the file for delete in the default changelist and removes the local file. */
  void delete() throws CoreException;

  /** Moves the opened file to another pending changelist of its connection. */
  void reopen(IP4PendingChangelist changelist) throws CoreException;
}
