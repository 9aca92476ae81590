// Stand-in for the Perforce plug-in: a client file with its have revision and opened state; its
// revisions live in the server's depot and its content on disk.
package com.perforce.team.core.p4java;

import com.perforce.team.core.p4java.P4Event.EventType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class P4File implements IP4File {

  private final P4Connection myConnection;
  private final IFile myFile;
  private final String myRemotePath;
  private int myHaveRevision;
  private String myAction;
  private P4PendingChangelist myChangelist;

  P4File(P4Connection connection, IFile file, String remotePath) {
    myConnection = connection;
    myFile = file;
    myRemotePath = remotePath;
  }

  public String getRemotePath() {
    return myRemotePath;
  }

  public IP4Connection getConnection() {
    return myConnection;
  }

  public String getLocalPath() {
    return myFile.getLocation().toOSString();
  }

  public IFile getLocalFileForLocation() {
    return myFile;
  }

  public synchronized int getHaveRevision() {
    return myHaveRevision;
  }

  public int getHeadRevision() {
    return myConnection.getServer().revisions(myRemotePath).size();
  }

  private P4Server.Revision getHead() {
    List<P4Server.Revision> revisions = myConnection.getServer().revisions(myRemotePath);
    return revisions.isEmpty() ? null : revisions.get(revisions.size() - 1);
  }

  public long getHeadTime() {
    P4Server.Revision head = getHead();
    return head == null ? 0 : head.myTime;
  }

  public String getHeadAction() {
    P4Server.Revision head = getHead();
    return head == null ? null : head.myAction;
  }

  public String getHeadDescription() {
    P4Server.Revision head = getHead();
    return head == null ? null : head.myDescription;
  }

  public synchronized IP4Changelist getChangelist() {
    return myChangelist;
  }

  public synchronized boolean isOpened() {
    return myAction != null;
  }

  public synchronized String getAction() {
    return myAction;
  }

  byte[] getContent(int revision) {
    List<P4Server.Revision> revisions = myConnection.getServer().revisions(myRemotePath);
    if (revision < 1 || revision > revisions.size() || revisions.get(revision - 1).myContent == null) {
      return new byte[0];
    }
    return revisions.get(revision - 1).myContent;
  }

  public InputStream getRemoteContents(int revision) {
    return new ByteArrayInputStream(getContent(revision));
  }

  public void edit() throws CoreException {
    // Any file that is not yet opened gets opened for edit here, even one with no have revision,
    // while a Perforce server refuses to edit a file that is not on the client.
    if (!isOpened()) {
      setWritable(true);
      open(ACTION_EDIT);
    }
  }

  public void add() throws CoreException {
    // The depot is not checked here, unlike a Perforce server, which refuses to add a file whose
    // head revision exists and is not deleted.
    if (!isOpened()) {
      open(ACTION_ADD);
    }
  }

  public void delete() throws CoreException {
    if (!isOpened()) {
      writeLocal(null);
      myFile.refreshLocal(IResource.DEPTH_ZERO, null);
      open(ACTION_DELETE);
    }
  }

  private void open(String action) {
    synchronized (this) {
      myAction = action;
      myChangelist = myConnection.getDefaultChangelist();
    }
    myConnection.fire(new P4Event(EventType.CHANGED, myChangelist), Collections.<IResource>singletonList(myFile));
  }

  public void reopen(IP4PendingChangelist changelist) throws CoreException {
    P4PendingChangelist previous = myChangelist;
    if (!isOpened() || !(changelist instanceof P4PendingChangelist) || ((P4PendingChangelist) changelist).getConnection() != myConnection) {
      throw error(myRemotePath + " cannot be moved to " + changelist, null); //$NON-NLS-1$
    }
    synchronized (this) {
      myChangelist = (P4PendingChangelist) changelist;
    }
    myConnection.fire(new P4Event(EventType.CHANGED, previous, myChangelist), Collections.<IResource>singletonList(myFile));
  }

  synchronized void synced(int revision) {
    myHaveRevision = revision;
    myAction = null;
    myChangelist = null;
  }

  byte[] readLocal() throws CoreException {
    try {
      return Files.readAllBytes(myFile.getLocation().toFile().toPath());
    } catch (IOException e) {
      throw error(e.getMessage(), e);
    }
  }

  /**
   * Writes the content read-only as a synced file is, or removes the file for null.
   */
  void writeLocal(byte[] content) throws CoreException {
    File file = myFile.getLocation().toFile();
    try {
      if (content == null) {
        Files.deleteIfExists(file.toPath());
      } else {
        Files.createDirectories(file.getParentFile().toPath());
        file.setWritable(true);
        Files.write(file.toPath(), content);
        file.setWritable(false);
      }
    } catch (IOException e) {
      throw error(e.getMessage(), e);
    }
  }

  void setWritable(boolean writable) throws CoreException {
    File file = myFile.getLocation().toFile();
    if (file.exists() && !file.setWritable(writable)) {
      throw error("Cannot change the access of " + file, null); //$NON-NLS-1$
    }
    myFile.refreshLocal(IResource.DEPTH_ZERO, null);
  }

  static CoreException error(String message, Throwable cause) {
    return new CoreException(new Status(IStatus.ERROR, "com.perforce.team.core", message, cause)); //$NON-NLS-1$
  }

  @Override
  public String toString() {
    return myRemotePath;
  }
}
