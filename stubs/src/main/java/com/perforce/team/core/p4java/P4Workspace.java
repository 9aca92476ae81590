// Stand-in for the Perforce plug-in: the connected clients and the listeners of their events.
package com.perforce.team.core.p4java;

import com.perforce.team.core.p4java.synchronize.PerforceSubscriber;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class P4Workspace {

  private static final P4Workspace ourWorkspace = new P4Workspace();

  private final List<P4Connection> myConnections = new CopyOnWriteArrayList<P4Connection>();
  private final List<IP4Listener> myListeners = new CopyOnWriteArrayList<IP4Listener>();

  public static P4Workspace getWorkspace() {
    return ourWorkspace;
  }

  /**
   * Connects a project as a client of the server at the address, its root mapped to the depot
   * folder (e.g. "//depot/app").
   */
  public IP4Connection connect(String address, String depotFolder, IProject project) {
    P4Connection connection = new P4Connection(P4Server.get(address), address, depotFolder, project);
    myConnections.add(connection);
    return connection;
  }

  public IP4Connection[] getConnections() {
    return myConnections.toArray(new IP4Connection[myConnections.size()]);
  }

  /**
   * The Perforce file of a workspace file under a connected root, null for anything else.
   */
  public IP4Resource getResource(IResource resource) {
    if (resource instanceof IFile) {
      for (P4Connection connection : myConnections) {
        if (connection.getProject().equals(resource.getProject())) {
          return connection.getFile((IFile) resource);
        }
      }
    }
    return null;
  }

  public void addListener(IP4Listener listener) {
    myListeners.add(listener);
  }

  public void removeListener(IP4Listener listener) {
    myListeners.remove(listener);
  }

  public IProject[] getProjects() {
    IProject[] projects = new IProject[myConnections.size()];
    for (int i = 0; i < projects.length; i++) {
      projects[i] = myConnections.get(i).getProject();
    }
    return projects;
  }

  public void fire(P4Event event) {
    for (IP4Listener listener : myListeners) {
      listener.resoureChanged(event);
    }
  }

  void fire(P4Event event, Collection<? extends IResource> touched) {
    if (event != null) {
      fire(event);
    }
    if (!touched.isEmpty()) {
      PerforceSubscriber.getSubscriber().changed(touched.toArray(new IResource[touched.size()]));
    }
  }
}
