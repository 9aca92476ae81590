// Stand-in for the Perforce plug-in: a client workspace whose root is a project, mapped to a
// depot folder of a server.
package com.perforce.team.core.p4java;

import com.perforce.team.core.p4java.P4Event.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

class P4Connection implements IP4Connection {

  private final P4Server myServer;
  private final String myAddress;
  private final String myDepotFolder;
  private final IProject myProject;
  private final Map<IFile, P4File> myFiles = new LinkedHashMap<IFile, P4File>();
  private final List<P4PendingChangelist> myChangelists = new CopyOnWriteArrayList<P4PendingChangelist>();

  P4Connection(P4Server server, String address, String depotFolder, IProject project) {
    myServer = server;
    myAddress = address;
    myDepotFolder = depotFolder;
    myProject = project;
    myChangelists.add(new P4PendingChangelist(this, 0, null));
  }

  public String getAddress() {
    return myAddress;
  }

  IProject getProject() {
    return myProject;
  }

  P4Server getServer() {
    return myServer;
  }

  P4PendingChangelist getDefaultChangelist() {
    return myChangelists.get(0);
  }

  synchronized P4File getFile(IFile file) {
    P4File p4file = myFiles.get(file);
    if (p4file == null) {
      p4file = new P4File(this, file, myDepotFolder + "/" + file.getProjectRelativePath()); //$NON-NLS-1$
      myFiles.put(file, p4file);
    }
    return p4file;
  }

  synchronized List<P4File> getOpenedFiles(P4PendingChangelist changelist) {
    List<P4File> opened = new ArrayList<P4File>();
    for (P4File file : myFiles.values()) {
      if (file.getChangelist() == changelist) {
        opened.add(file);
      }
    }
    return opened;
  }

  public IP4PendingChangelist[] getCachedPendingChangelists() {
    return myChangelists.toArray(new IP4PendingChangelist[myChangelists.size()]);
  }

  public IP4PendingChangelist createPendingChangelist(String description) {
    P4PendingChangelist changelist = new P4PendingChangelist(this, myServer.nextChange(), description);
    myChangelists.add(changelist);
    fire(new P4Event(EventType.CREATE_CHANGELIST, changelist), Collections.<IResource>emptyList());
    return changelist;
  }

  void removeChangelist(P4PendingChangelist changelist) {
    myChangelists.remove(changelist);
    fire(new P4Event(EventType.DELETE_CHANGELIST, changelist), Collections.<IResource>emptyList());
  }

  public void sync() throws CoreException {
    List<IResource> touched = new ArrayList<IResource>();
    for (String path : myServer.paths(myDepotFolder)) {
      P4File file = getFile(myProject.getFile(path.substring(myDepotFolder.length() + 1)));
      int head = file.getHeadRevision();
      if (!file.isOpened() && file.getHaveRevision() != head) {
        file.writeLocal(IP4File.ACTION_DELETE.equals(file.getHeadAction()) ? null : file.getContent(head));
        file.synced(head);
        touched.add(file.getLocalFileForLocation());
      }
    }
    myProject.refreshLocal(IResource.DEPTH_INFINITE, null);
    fire(null, touched);
  }

  void fire(P4Event event, List<IResource> touched) {
    P4Workspace.getWorkspace().fire(event, touched);
  }
}
