/*
 * Perforce workspace subscriber for 2009.2 that wraps the native sync info of supervised resources
 * in P42009_2SyncInfo. While doing so it keeps the shared ourDeletedFiles map, which groups
 * outgoing deletions by their parent container. For commit validation it groups files by pending
 * changelist and throws a CoreException if any file's changelist is not pending. It also adds a
 * CANCEL status for each shelved pending changelist whose refreshed shelf still has members, so
 * the returned MultiStatus reports those shelves alongside the inherited checks.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.IP4ShelvedChangelist;
import com.perforce.team.core.p4java.synchronize.PerforceSyncInfo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.p4.Messages;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceWorkspaceSubscriber;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeListener;
import org.eclipse.team.core.synchronize.SyncInfo;

public class P42009_2WorkspaceSubscriber extends PerforceWorkspaceSubscriber implements ITCCommitter, ISubscriberChangeListener {

  @Override
  public SyncInfo getSyncInfo(IResource resource) throws TeamException {
    // Unsupervised resources, and resources for which the native subscriber has no sync info,
    // yield null.
    if (isSupervised(resource)) {
      final PerforceSyncInfo syncInfo = (PerforceSyncInfo) getNativeSubscriber().getSyncInfo(resource);
      if (syncInfo != null) {
        final IContainer parent = syncInfo.getLocal().getParent();
        final P42009_2SyncInfo newSyncInfo = new P42009_2SyncInfo(this, syncInfo);
        try {
          // ourDeletedFiles is shared state, so every read and write here holds its lock.
          synchronized (ourDeletedFiles) {
            // Only outgoing deletions are recorded under their parent. Any other kind removes an
            // earlier entry, and the removal works only when P42009_2SyncInfo.equals matches it on
            // local resource, remote id and revision.
            if ((syncInfo.getKind() & SyncInfo.DIRECTION_MASK) == SyncInfo.OUTGOING &&
               ((syncInfo.getKind() & SyncInfo.CHANGE_MASK) == SyncInfo.DELETION)) {
              HashSet<PerforceSyncInfo> deletedFiles = ourDeletedFiles.get(parent);
              if (deletedFiles == null) {
                deletedFiles = new HashSet<PerforceSyncInfo>();
                ourDeletedFiles.put(parent, deletedFiles);
              }
              deletedFiles.add(newSyncInfo);
            } else {
              HashSet<PerforceSyncInfo> deletedFiles = ourDeletedFiles.get(parent);
              if (deletedFiles != null) {
                deletedFiles.remove(newSyncInfo);
              }
            }
          }
        } catch (Throwable t) {
          // A failure in the deletion bookkeeping is logged, and the sync info is still returned.
          Debug.getInstance().log(Debug.DEBUG_VCS, t);
        }
        return newSyncInfo;
      }
    }
    return null;
  }
  
  @Override
  protected Map<IP4PendingChangelist, Collection<IP4File>> getChangeListMap(IP4File[] perforceFiles) throws CoreException {
    // Each pending changelist maps to its files in input order.
    final HashMap<IP4PendingChangelist, Collection<IP4File>> map = new HashMap<IP4PendingChangelist, Collection<IP4File>>();
    for (IP4File file : perforceFiles) {
      final IP4Changelist changeList = file.getChangelist();
      // instanceof is also false for null, so a file with no changelist fails with "<empty>" in
      // the message, and one bad file aborts the whole grouping.
      if (!(changeList instanceof IP4PendingChangelist)) {
        throw new CoreException(Util.createStatus(IStatus.ERROR, MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.wrong.changelist.exception"), changeList == null? "<empty>" : changeList.getName())));
      }
      final IP4PendingChangelist pendingChangeList = (IP4PendingChangelist) changeList;
      Collection<IP4File> files = map.get(pendingChangeList);
      if (files == null) {
        files = new ArrayList<IP4File>();
        map.put(pendingChangeList, files);
      }
      files.add(file);
    }
    return map;
  }  
  
  @Override
  protected IStatus validate(IRemoteRunSessionData sessionData, IP4File[] perforceFiles, IProgressMonitor monitor) {
    // The inherited checks run first, and shelf findings are added to the same MultiStatus, which
    // this cast requires _validate to return.
    final MultiStatus superStatus = (MultiStatus) _validate(sessionData, perforceFiles, monitor);
    try {
      final Map<IP4PendingChangelist, Collection<IP4File>> map = getChangeListMap(perforceFiles);
      for (final IP4PendingChangelist list : map.keySet()) {    
        final IP4ShelvedChangelist shelvedChange = list.getShelvedChanges();
        if (list.isShelved() && shelvedChange != null) {
          // Refreshed before its members are read so the check does not rely on a stale cached
          // shelf.
          shelvedChange.refresh();
          if (shelvedChange.members() != null && shelvedChange.members().length > 0) {
            // Members are listed in bracket form, for example "[a, b]".
            final String shelvedMembers = Arrays.toString(shelvedChange.members());
            superStatus.add(Util.createStatus(IStatus.CANCEL, String.format(Messages.getString("P42009_2WorkspaceSubscriber.shelved.resources.found.template"), list.getName(), shelvedMembers)));
          }
        }
      }
      return superStatus;
    } catch (CoreException e) {
      // If grouping fails, its error status replaces the whole result, dropping the inherited
      // findings.
      return e.getStatus();
    }
  }
  

}
