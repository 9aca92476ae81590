/*
 * Wraps a Perforce sync info for the TeamCity side. The constructor copies the delegate's local,
 * base and remote resources and its Perforce file, then derives from that file a remote id, the
 * have revision, a changelist label and the head revision date. It finishes by building a
 * RemoteResource from the local resource, revision and id. These values are set only during
 * construction, and the getters return them unchanged. Equality compares the local resource and,
 * when either side has a remote, also the remote id and revision.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.synchronize.PerforceSyncInfo;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.P4SyncInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;

class P42009_2SyncInfo extends PerforceSyncInfo implements ITCSyncInfo {

  private RemoteResource myRemoteResource = null;
  private String myID = null;
  /**
   * The placeholders "empty" and "<Default>" remain when the delegate has no Perforce file.
   */
  private String myRevision = "empty";
  private String myChangeList = "<Default>";
  /**
   * Null when there is no Perforce file.
   */
  private Date myHeadRevisionDate;

  P42009_2SyncInfo(final P42009_2WorkspaceSubscriber subscriber, final PerforceSyncInfo delegate) throws TeamException {
    super(delegate.getLocal(), 
             delegate.getBase(), 
             delegate.getRemote(), 
             subscriber.getResourceComparator(), 
             delegate.getP4File());
    // init computes the sync kind from the constructor arguments; getKind below depends on it
    // having run.
    init();
    final IP4File p4File = delegate.getP4File();
    // The head time is passed to Date as milliseconds.
    myHeadRevisionDate = p4File != null ? new Date(p4File.getHeadTime()) : null;
    if (p4File != null) {
      // The id combines server address and depot path; without a file it stays null and the
      // RemoteResource gets a null id.
      myID = P4SyncInfo.getId(p4File.getConnection().getAddress(), p4File.getRemotePath());
      int haveRevision = p4File.getHaveRevision();
      int headRevision = p4File.getHeadRevision();
      // The reported revision is the have revision, not the head: have 3 and head 5 give "3", and
      // the head number is only logged.
      myRevision = String.valueOf(haveRevision);
      IP4Changelist changeList = p4File.getChangelist();
      Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, MessageFormat.format("PerforceSyncInfo: \"{0}\" haveRevision={1} headRevision={2}", myID, String.valueOf(haveRevision), String.valueOf(headRevision)));
      if (changeList != null) {
        int changeListId = changeList.getId();
        // An id of 0 keeps the "<Default>" label.
        if (changeListId != 0) {
          // Without a short description the label is the number, e.g. "Change 1234". Otherwise it
          // is the trimmed short description.
          if (changeList.getShortDescription() == null) {
            myChangeList = "Change " + changeListId;
          } else {
            myChangeList = changeList.getShortDescription().trim();
          }
        } else {
          myChangeList = "<Default>";
        }
      } else {
        // With no changelist the label stays "<Default>"; the log entry is written only when the
        // outgoing bit is set in the kind.
        if ((getKind() & OUTGOING) != 0) {
          Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, MessageFormat.format("!!!! Empty ChangeList for changed resource \"{0}\"", p4File.getLocalPath()));
        }
      }
    } else {
      Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, MessageFormat.format("PerforceSyncInfo: no IP4File found for \"{0}\" ", delegate.getLocal()));
    }
    // Built last so it sees the final revision and id.
    myRemoteResource = new RemoteResource(this.getLocal(), myRevision, myID);
  }

  public RemoteResource getRemoteResource() {
    return myRemoteResource;
  }

  public boolean isCopied() {
    return false;
  }
  
  public String getChangelist() {
    return myChangeList;
  }

  @Override
  public boolean equals(Object other) {
    try {
      if (other instanceof P42009_2SyncInfo) {
        final P42009_2SyncInfo otherSyncInfo = (P42009_2SyncInfo) other;
        if (!this.getLocal().equals(otherSyncInfo.getLocal())) {
          return false;
        }
        // When both remotes are null, matching local resources alone make the two equal.
        if (this.getRemote() != null || otherSyncInfo.getRemote() != null) {
          if (!this.getRemoteResource().getRemoteID().equals(otherSyncInfo.getRemoteResource().getRemoteID()) ||
              !this.getRemoteResource().getRevision().equals(otherSyncInfo.getRemoteResource().getRevision())) {
            return false;
          }
        }
        return true;
      } else {
        return false;
      }
    } catch (Throwable t) {
      // Any exception during the comparison, such as one from a null remote id, falls back to the
      // inherited equality.
      return super.equals(other);
    }
  }

  public URI getLocalURI() {
    // Taken from the RemoteResource built at construction.
    return getRemoteResource().getLocalURI();
  }

  public String getRemoteID() {
    return myID;
  }

  public String getRevision() {
    return myRevision;
  }

  public Date getRevisionDate(IProgressMonitor monitor) {
    // Returns the head revision time captured at construction; the monitor is not used.
    return myHeadRevisionDate;
  }
}
