/*
 * Wraps Perforce's synchronize info for one resource, taking the local, base, remote and Perforce
 * file from a delegate but using this subscriber's comparator. The constructor computes the remote
 * id, the have revision, a changelist label and the head revision time once and bundles id and
 * revision in a RemoteResource. The getters only return these stored values. Equality compares the
 * local resource, then the remote id and revision.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4File;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.P4SyncInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;

public class PerforceSyncInfo extends com.perforce.team.core.p4java.synchronize.PerforceSyncInfo implements ITCSyncInfo {

	private RemoteResource myRemoteResource;
	private String myID;
	/**
	 * Stays "empty" when there is no Perforce file; otherwise it holds the have revision as text.
	 */
	private String myRevision = "empty";
	/**
	 * Label for the owning changelist: "<Default>", "Change <id>", or the trimmed short
	 * description.
	 */
	private String myChangeList = "<Default>";
	private Date myHeadRevisionDate;

	PerforceSyncInfo(PerforceWorkspaceSubscriber subscriber, com.perforce.team.core.p4java.synchronize.PerforceSyncInfo delegate) throws TeamException {
	    super(delegate.getLocal(),
	        delegate.getBase(),
	        delegate.getRemote(),
	        subscriber.getResourceComparator(),
	        delegate.getP4File());
	    // init() computes the sync kind, which the outgoing check further down reads through
	    // getKind().
	    init();
	    IP4File p4File = delegate.getP4File();
	    myHeadRevisionDate = p4File != null ? new Date(p4File.getHeadTime()) : null;
	    if (p4File != null) {
				// The id combines the server address with the depot path, so equal paths on
				// different servers get different ids.
				myID = P4SyncInfo.getId(p4File.getConnection().getAddress(), p4File.getRemotePath());
				int haveRevision = p4File.getHaveRevision();
				int headRevision = p4File.getHeadRevision();
				// Stores the have revision rather than the head revision; with have 3 and head 5,
				// the revision is "3".
				myRevision = String.valueOf(haveRevision);
				IP4Changelist changeList = p4File.getChangelist();
				Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, MessageFormat.format("PerforceSyncInfo: \"{0}\" haveRevision={1} headRevision={2}",
				                    myID, String.valueOf(haveRevision), String.valueOf(headRevision)));
				if (changeList != null) {
					int id = changeList.getId();
					// Id 0 marks the default changelist; for example, id 42 with no short
					// description becomes "Change 42".
					if (id != 0) {
				    if (changeList.getShortDescription() == null) {
				      myChangeList = "Change " + id;
				    } else {
				      myChangeList = changeList.getShortDescription().trim();
				    }
					} else {
						myChangeList = "<Default>";
					}
				} else {
					// A missing changelist keeps "<Default>" and is logged only for outgoing
					// changes.
					if ((getKind() & OUTGOING) != 0) {
						Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, MessageFormat.format("!!!! Empty ChangeList for changed resource \"{0}\"", p4File.getLocalPath()));
					}
				}
			} else {
				Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, MessageFormat.format("PerforceSyncInfo: no IP4File found for \"{0}\" ", delegate.getLocal()));
			}
	    // Built even without a Perforce file, in which case the revision is "empty" and the id is
	    // null.
	    myRemoteResource = new RemoteResource(getLocal(), myRevision, myID);
	}
    
    public RemoteResource getRemoteResource() {
        return myRemoteResource;
    }

    public boolean isCopied() { return false;	}
    
    /**
     * Return changelist description or name for resource
     */
    public String getChangelist() {
        return myChangeList;
    }
    
    /**
     * When both remotes are null, only the local resource decides; any exception during the
     * comparison, such as a null remote id, lets super.equals decide instead.
     */
    public boolean equals(Object other) {
      try {
        if (!(other instanceof PerforceSyncInfo)) return false;

        PerforceSyncInfo otherSyncInfo = (PerforceSyncInfo) other;
        // Local must be same
        if (!getLocal().equals(otherSyncInfo.getLocal())) return false;
        // If both no remote they are equal
        if (getRemote() == null && otherSyncInfo.getRemote() == null) return true;

        // ID must be same
        if (!getRemoteResource().getRemoteID().equals(otherSyncInfo.getRemoteResource().getRemoteID())) return false;
        // Revision must be same
        if (!getRemoteResource().getRevision().equals(otherSyncInfo.getRemoteResource().getRevision())) return false;

        return true;
      } catch (Throwable e) {
        return super.equals(other);
      }
    }
    
    public URI getLocalURI() {
        return getRemoteResource().getLocalURI();
    }

    public String getRemoteID() {
        return myID;
    }

    public String getRevision() {
        return myRevision;
    }

	/**
	 * The monitor is unused; returns the head revision time captured at construction, or null when
	 * there was no Perforce file.
	 */
	public Date getRevisionDate(IProgressMonitor monitor) {
		return myHeadRevisionDate;
	}
}
