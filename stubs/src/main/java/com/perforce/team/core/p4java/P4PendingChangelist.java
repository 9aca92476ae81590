// Stand-in for the Perforce plug-in: a pending changelist of a client, with its shelf.
package com.perforce.team.core.p4java;

import com.perforce.team.core.p4java.P4Event.EventType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

class P4PendingChangelist implements IP4PendingChangelist {

  private final P4Connection myConnection;
  private final int myId;
  private final String myDescription;
  private final Map<IP4File, byte[]> myShelf = new LinkedHashMap<IP4File, byte[]>();

  private final IP4ShelvedChangelist myShelvedChanges = new IP4ShelvedChangelist() {
    private IP4Resource[] myMembers = new IP4Resource[0];

    public void refresh() {
      synchronized (P4PendingChangelist.this) {
        myMembers = myShelf.keySet().toArray(new IP4Resource[myShelf.size()]);
      }
    }

    public IP4Resource[] members() {
      return myMembers;
    }
  };

  P4PendingChangelist(P4Connection connection, int id, String description) {
    myConnection = connection;
    myId = id;
    myDescription = description;
  }

  P4Connection getConnection() {
    return myConnection;
  }

  public int getId() {
    return myId;
  }

  public String getName() {
    return isDefault() ? "default" : String.valueOf(myId); //$NON-NLS-1$
  }

  public String getDescription() {
    return myDescription;
  }

  public String getShortDescription() {
    if (myDescription == null || myDescription.trim().length() == 0) {
      return null;
    }
    return myDescription.trim().split("\n")[0]; //$NON-NLS-1$
  }

  public boolean isDefault() {
    return myId == 0;
  }

  public IP4Resource[] members() {
    List<P4File> files = myConnection.getOpenedFiles(this);
    return files.toArray(new IP4Resource[files.size()]);
  }

  public synchronized boolean isShelved() {
    return !myShelf.isEmpty();
  }

  public IP4ShelvedChangelist getShelvedChanges() {
    return myShelvedChanges;
  }

  public void shelve() throws CoreException {
    List<IResource> touched = new ArrayList<IResource>();
    for (P4File file : myConnection.getOpenedFiles(this)) {
      byte[] content = IP4File.ACTION_DELETE.equals(file.getAction()) ? null : file.readLocal();
      synchronized (this) {
        myShelf.put(file, content);
      }
      touched.add(file.getLocalFileForLocation());
    }
    myConnection.fire(new P4Event(EventType.CHANGED, this), touched);
  }

  /**
   * Each file's local content becomes its new head revision, or a deleted one, and the file is
   * closed at that revision. A numbered changelist that is left with no files goes.
   */
  public void submit(String comment, IP4File[] files) throws CoreException {
    Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();
    List<IResource> touched = new ArrayList<IResource>();
    for (IP4File file : files) {
      if (file.getChangelist() != this) {
        throw P4File.error(file + " is not opened in changelist " + getName(), null); //$NON-NLS-1$
      }
      contents.put(file.getRemotePath(), IP4File.ACTION_DELETE.equals(file.getAction()) ? null : ((P4File) file).readLocal());
    }
    // No file is checked against the head revision here, unlike a Perforce server, which refuses
    // to submit out-of-date files until they are resolved; an empty file list also still takes a
    // change number here, where the server rejects a change with no files.
    myConnection.getServer().submit(contents, comment);
    for (IP4File file : files) {
      P4File p4file = (P4File) file;
      p4file.synced(p4file.getHeadRevision());
      if (p4file.getLocalFileForLocation().getLocation().toFile().exists()) {
        p4file.setWritable(false);
      }
      touched.add(p4file.getLocalFileForLocation());
    }
    myConnection.fire(new P4Event(EventType.CHANGED, this), touched);
    if (!isDefault() && members().length == 0 && !isShelved()) {
      myConnection.removeChangelist(this);
    }
  }

  @Override
  public String toString() {
    return getName();
  }
}
