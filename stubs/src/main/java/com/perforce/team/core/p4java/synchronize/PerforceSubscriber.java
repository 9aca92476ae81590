// Stand-in for the Perforce plug-in: the Team subscriber over every connected client.
package com.perforce.team.core.p4java.synchronize;

import com.perforce.team.core.p4java.IP4Connection;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.IP4Resource;
import com.perforce.team.core.p4java.P4Event;
import com.perforce.team.core.p4java.P4Event.EventType;
import com.perforce.team.core.p4java.P4Workspace;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

public class PerforceSubscriber extends Subscriber {

  private static final PerforceSubscriber ourSubscriber = new PerforceSubscriber();

  private final IResourceVariantComparator myComparator = new IResourceVariantComparator() {
    public boolean compare(IResource local, IResourceVariant remote) {
      return false;
    }

    public boolean compare(IResourceVariant base, IResourceVariant remote) {
      return base.getContentIdentifier().equals(remote.getContentIdentifier());
    }

    public boolean isThreeWay() {
      return true;
    }
  };

  public static PerforceSubscriber getSubscriber() {
    return ourSubscriber;
  }

  @Override
  public String getName() {
    return "Perforce"; //$NON-NLS-1$
  }

  @Override
  public boolean isSupervised(IResource resource) {
    for (IResource root : roots()) {
      if (root.getFullPath().isPrefixOf(resource.getFullPath())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public IResource[] members(IResource resource) throws TeamException {
    if (resource instanceof IContainer && resource.isAccessible()) {
      try {
        return ((IContainer) resource).members();
      } catch (CoreException e) {
        throw TeamException.asTeamException(e);
      }
    }
    return new IResource[0];
  }

  /**
   * A sync info for each file in the depot or opened, null for anything else.
   */
  @Override
  public SyncInfo getSyncInfo(IResource resource) throws TeamException {
    IP4Resource p4resource = P4Workspace.getWorkspace().getResource(resource);
    if (!(p4resource instanceof IP4File)) {
      return null;
    }
    IP4File file = (IP4File) p4resource;
    int head = file.getHeadRevision();
    if (head == 0 && !file.isOpened()) {
      return null;
    }
    int have = file.getHaveRevision();
    IResourceVariant base = have > 0 ? new PerforceResourceVariant(file, have) : null;
    IResourceVariant remote = head > 0 && !IP4File.ACTION_DELETE.equals(file.getHeadAction()) ? new PerforceResourceVariant(file, head) : null;
    PerforceSyncInfo info = new PerforceSyncInfo(resource, base, remote, myComparator, file);
    info.init();
    return info;
  }

  /**
   * Reads the local state of the resources again and tells the listeners that it may have
   * changed.
   */
  @Override
  public void refresh(IResource[] resources, int depth, IProgressMonitor monitor) throws TeamException {
    final Set<IResource> changed = new LinkedHashSet<IResource>();
    try {
      for (IResource resource : resources) {
        if (isSupervised(resource)) {
          resource.refreshLocal(depth, monitor);
          changed.add(resource);
          if (resource.exists()) {
            resource.accept(member -> {
              changed.add(member);
              return true;
            }, depth, false);
          }
        }
      }
    } catch (CoreException e) {
      throw TeamException.asTeamException(e);
    }
    changed(changed.toArray(new IResource[changed.size()]));
    List<IP4PendingChangelist> changelists = new ArrayList<IP4PendingChangelist>();
    for (IP4Connection connection : P4Workspace.getWorkspace().getConnections()) {
      for (IP4PendingChangelist changelist : connection.getCachedPendingChangelists()) {
        changelists.add(changelist);
      }
    }
    P4Workspace.getWorkspace().fire(new P4Event(EventType.REFRESHED, changelists.toArray(new IP4PendingChangelist[changelists.size()])));
  }

  @Override
  public IResource[] roots() {
    List<IResource> roots = new ArrayList<IResource>();
    for (IProject project : P4Workspace.getWorkspace().getProjects()) {
      roots.add(project);
    }
    return roots.toArray(new IResource[roots.size()]);
  }

  @Override
  public IResourceVariantComparator getResourceComparator() {
    return myComparator;
  }

  public void changed(IResource[] resources) {
    fireTeamResourceChange(SubscriberChangeEvent.asSyncChangedDeltas(this, resources));
  }
}
