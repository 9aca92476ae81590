/*
 * Adds Perforce 2009.2 behaviour to the Perforce change set manager. While the manager exists, an
 * adapter factory supplies an icon for each PerforceChangeSet, picking the shelved icon when the
 * pending changelist with the same id is shelved; dispose removes that factory before the
 * inherited teardown runs. Warm-up walks every connection's cached pending changelists but only
 * logs one line per list. The file list for a changelist is built from those of its members that
 * are IP4File instances.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4Connection;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.IP4Resource;
import com.perforce.team.core.p4java.P4Workspace;

import java.util.HashSet;

import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceChangeSetManager;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceWorkspaceSubscriber;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;

public class P42009_2ChangesetManager extends PerforceChangeSetManager {

  /**
   * Kept so that dispose can unregister the same factory instance that the constructor registered.
   */
  private final IAdapterFactory myImageFactory;

  public P42009_2ChangesetManager(final PerforceWorkspaceSubscriber subscriber, final ActiveChangeSet defaultChangeset) {
    super(subscriber, defaultChangeset);
    // The field is assigned inside the call so that registration and later unregistration use one
    // object, and icons are available as soon as the manager is constructed.
    Platform.getAdapterManager().registerAdapters(myImageFactory = new IAdapterFactory() {
      public Class<?>[] getAdapterList() {
        return new Class[] {
          Image.class
        };
      }
      public Object getAdapter(Object adaptableObject, Class adapterType) {
        // Any other object or adapter type gets null, meaning this factory offers no adapter for
        // it.
        if (adaptableObject instanceof PerforceChangeSet && Image.class == adapterType) {
          final PerforceChangeSet perforceChangeSet = (PerforceChangeSet) adaptableObject;
          // If no pending changelist has this id, or it is not shelved, the plain changelist icon
          // is returned.
          final IP4PendingChangelist p4Change = findPendingChangelist(perforceChangeSet.getId());
          if (p4Change != null && p4Change.isShelved()) {
            return SharedImages.getImageByPath("icons/obj16/p4_change_shelved.gif");
          }
          return SharedImages.getImageByPath("icons/obj16/p4_change.gif");
        }
        return null;
      }
    }, PerforceChangeSet.class);
  }

  @Override
  public void dispose() {
    // Without this the factory would stay registered with the platform after the manager is gone.
    Platform.getAdapterManager().unregisterAdapters(myImageFactory);
    super.dispose();
  }

  @Override
  protected void warmup(IProgressMonitor monitor) throws CoreException {
    final IP4Connection[] connections = P4Workspace.getWorkspace().getConnections();
    for (final IP4Connection connection : connections) {
      // Only the cached lists are read; nothing here changes changelist state despite the refresh
      // wording of the log line.
      for (final IP4PendingChangelist p4list : connection.getCachedPendingChangelists()) {
        Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("%s: Refreshing \"%s\"", getSubscriber().getName(), p4list.getName()));        
      }
    }    
  }

  @Override
  protected IP4File[] getPerforceFiles(IP4Changelist p4change) {
    // The set drops repeated file members, so the array order follows HashSet iteration rather
    // than the member order, and non-file members are skipped.
    final HashSet<IP4File> p4Files = new HashSet<>();
    for (final Object resource : p4change.members()) {
      if (resource instanceof IP4File) {
        p4Files.add((IP4File) resource);
      }
    }
    return p4Files.toArray(new IP4File[p4Files.size()]);
  }

}
