/*
 * Mirrors Perforce pending changelists as Eclipse change sets. The constructor registers the
 * manager as a Perforce workspace listener and as an image adapter for its change sets, and
 * dispose undoes both registrations. On a CHANGED or REFRESHED event, each changelist goes through
 * updateChangeSet, which collects its local files and passes them to fillChangeSet. fillChangeSet
 * moves those files into the set with the matching id, into a newly created set, or into the
 * caller's default set, and removes them from every other set. initializeSets schedules a
 * background job that runs warmup under the workspace scheduling rule.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4Connection;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4Listener;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.IP4Resource;
import com.perforce.team.core.p4java.P4Event;
import com.perforce.team.core.p4java.P4Event.EventType;
import com.perforce.team.core.p4java.P4Workspace;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import jetbrains.teamcity.Activator;
import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.vcs.ITCChangeSet;
import jetbrains.teamcity.vcs.p4.Messages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;
import org.eclipse.team.ui.synchronize.ISynchronizeManager;

public class PerforceChangeSetManager extends SubscriberChangeSetManager implements IP4Listener {

	/**
	 * A change set tied to one Perforce changelist id, which findChangeSet and the image adapter
	 * use to match it back to its changelist.
	 */
	public class PerforceChangeSet extends ActiveChangeSet implements ITCChangeSet {

		private final int myId;
		private final ActiveChangeSetManager myManager;

		public boolean isUserCreated() { return false; }

		public String toString() {return getName();	}

		public int getId() {return myId;}

		public PerforceChangeSet(ActiveChangeSetManager manager, int id, String title, String comment) {
			super(manager, title);
			setComment(comment);
			myManager = manager;
			myId = id;
		}

		/**
		 * Two instances with the same changelist id are equal whatever their titles or comments
		 * are; for any other object, super.equals decides.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof PerforceChangeSet
					&& ((PerforceChangeSet)obj).getId() == getId())
			{
				return true;
			}
			return super.equals(obj);
		}

    public Date getDate() {
      return null;
    }

    public ActiveChangeSetManager getManager() {
      return this.myManager;
    }

    public ActiveChangeSet getChangeSet() {
      return this;
    }
	}

	/**
	 * Receives the files of the Perforce default changelist; it is supplied by the caller and
	 * never replaced.
	 */
	private final ActiveChangeSet myDefaultSet;
	/**
	 * Kept so that dispose unregisters the same factory instance that the constructor registered.
	 */
	private final IAdapterFactory myImageFactory;

	public String getName() {
		return super.getName();
	}
	
	/**
	 * Synchronized so that events arriving on different threads update the change sets one at a
	 * time. Create and delete events are only logged, so a deleted changelist's set is not removed
	 * here.
	 */
	public synchronized void resoureChanged(P4Event event) {
		if (event != null) {
			Debug.getInstance().createMarker(Debug.DEBUG_VCS_DETAIL,
			    String.format("%s.resourceChanged(): handle \"%s\" event", getClass().getSimpleName(),
			        event.getType()));
			try {
				if (EventType.CHANGED == event.getType()
          || EventType.REFRESHED == event.getType()) {
					Debug.TimestampMarker listenerMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS,
				        String.format("%s.resourceChanged(%s)", getClass().getSimpleName(), event.getType()));
					// A CoreException from one changelist ends the loop, so the remaining
					// changelists of that event are skipped and the status goes to the plugin log.
					for (IP4Changelist p4change : event.getChangelists()) {
						updateChangeSet(p4change);
					}
					// Reports only when something was processed; for example, an event with 3
					// changelists logs "3 IP4Changelist(s) processed".
					if (event.getChangelists().length > 0) {
						listenerMarker.report(MessageFormat.format("{0} IP4Changelist(s) processed",
                                event.getChangelists().length));
					}
				} else if (EventType.CREATE_CHANGELIST == event.getType()) {
					Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL,
					    MessageFormat.format("{0} IP4Changelist(s) created", Arrays.toString(event.getChangelists())));
				} else if (EventType.DELETE_CHANGELIST == event.getType()) {
					Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL,
					    MessageFormat.format("{0} IP4Changelist(s) removed", Arrays.toString(event.getChangelists())));
				}
			} catch (CoreException e) {
				Activator.getDefault().getLog().log(e.getStatus());
			}
		}
	}
	
	/**
	 * Files without a local workspace file are dropped, and if none remain, nothing changes, so
	 * the existing set of an emptied changelist keeps its contents. Otherwise the files go to the
	 * set with the matching id, or to the default set for the default changelist, and listeners
	 * are notified of a possible name or comment change.
	 */
	private void updateChangeSet(IP4Changelist p4change) throws CoreException {
		// A set, so a file listed twice is added once and the contains checks in fillChangeSet
		// stay cheap.
		Collection<IResource> buffer = new HashSet<IResource>();
		for(IP4File p4file : getPerforceFiles(p4change)) {
			IFile ifile = p4file.getLocalFileForLocation();
			if (ifile != null) {
				buffer.add(ifile);
			}
		}
		if (!buffer.isEmpty()) {
			ActiveChangeSet targetChange = null;
			if (! p4change.isDefault()) {
				targetChange = getChangeSet(p4change);
			} else {
				targetChange = getDefaultSet();
			}
			fillChangeSet(targetChange, buffer);
			fireNameChangedEvent(targetChange);
		}
	}

	/**
	 * Keeps each file in one set only and makes the target match the changelist. For example, if
	 * the target holds a and b, the buffer is {b, c}, and c sits in another set, then c is taken
	 * out of that set, a is dropped if the subscriber supervises it, and c is added.
	 */
	private void fillChangeSet(ActiveChangeSet targetChange, Collection<IResource> buffer) throws CoreException {
		// Remove from other ChangeSet(s) all resources from buffer
		for(ChangeSet set : getSets()) {
			if (! set.equals(targetChange)) {
				for(IResource resource : set.getResources()) {
					if (buffer.contains(resource)) {
						set.remove(resource);
					}
				}
			}
		}
		// Remove from 'Default' all resources from buffer (if target is not Default)
		{
			// Handled on its own so the default set is cleaned even when it is not among
			// getSets(); it is skipped when it is the target itself.
			final ActiveChangeSet defaultSet = getDefaultSet();
			if (! targetChange.equals(defaultSet)) {
				for(IResource resource : defaultSet.getResources()) {
					if (buffer.contains(resource)) {
						defaultSet.remove(resource);
					}
				}
			}
		}
		// Remove from our ChangeSet all non modified by P4
		for(IResource existing : targetChange.getResources()) {
			// Only supervised resources are pruned, so entries that the subscriber does not manage
			// stay in the target.
			if (getSubscriber().isSupervised(existing)
					&& ! buffer.contains(existing)) {
				targetChange.remove(existing);
			}
		}
		// Add all from buffer to our changeSet
		targetChange.add(buffer.toArray(new IResource[buffer.size()]));
		// Remember about ChangeSet
		add(targetChange);
	}
	
	public ActiveChangeSet getDefaultSet() { return myDefaultSet; }

	/**
	 * An existing set gets the latest changelist description as its comment; a new set already
	 * receives it on creation.
	 */
	private ActiveChangeSet getChangeSet(IP4Changelist p4change) {
		ActiveChangeSet targetChange = findChangeSet(p4change);
		if (null != targetChange) {
			targetChange.setComment(p4change.getDescription());
      return targetChange;
		} else {
			return createChangeSet(p4change);
		}
	}

	/**
	 * Linear scan by id that ignores sets of other types; the first match wins, and null means no
	 * set exists yet.
	 */
	private ActiveChangeSet findChangeSet(IP4Changelist p4change) {
		for(ChangeSet change : getSets()) {
			if (change instanceof PerforceChangeSet
					&& p4change.getId() == ((PerforceChangeSet) change).getId()) {
				return (PerforceChangeSet)change;
			}
		}
		return null;
	}

	/**
	 * Title comes from the changelist name and comment from its description; registering the set
	 * makes later findChangeSet calls return it.
	 */
	private PerforceChangeSet createChangeSet(IP4Changelist p4change) {
		PerforceChangeSet set = new PerforceChangeSet(this, p4change.getId(), p4change.getName(), p4change.getDescription());
		// Store changeSet to memory
		add(set);
		return set;
	}

  /**
   * Reverses the constructor's listener and adapter registrations before the base class disposes
   * its sets.
   */
  public void dispose() {
    P4Workspace.getWorkspace().removeListener(this);
    Platform.getAdapterManager().unregisterAdapters(myImageFactory);
    super.dispose();
  }

  /**
   * The listener is registered at once, so events may arrive before initializeSets' job has run.
   */
  public PerforceChangeSetManager(PerforceWorkspaceSubscriber subscriber, ActiveChangeSet defaultChangeset) {
    super(subscriber);
    myDefaultSet = defaultChangeset;
    P4Workspace.getWorkspace().addListener(this);

    Platform.getAdapterManager().registerAdapters(myImageFactory = new IAdapterFactory() {

      public Class[] getAdapterList() {
        return new Class[] {Image.class};
      }

      public Object getAdapter(Object adaptableObject, Class adapterType) {
        // Uses the shelved icon only when a cached pending changelist with this id is shelved, and
        // the plain icon otherwise, including when no cached changelist is found; other objects or
        // adapter types get null.
        if (adaptableObject instanceof PerforceChangeSet && Image.class == adapterType) {
          PerforceChangeSet perforceChangeSet = (PerforceChangeSet) adaptableObject;
          IP4PendingChangelist p4Change = findPendingChangelist(perforceChangeSet.getId());
          if (p4Change != null && p4Change.isShelved()) {
            return SharedImages.getImageByPath("icons/obj16/p4_change_shelved.gif");
          } else {
            return SharedImages.getImageByPath("icons/obj16/p4_change.gif");
          }
        }
        return null;
      }
    }, PerforceChangeSet.class);
  }


  protected void initializeSets() {
		// SafeRunnable handles any exception thrown while building or scheduling the job, so the
		// caller does not receive it.
		SafeRunnable.run(new SafeRunnable() {
			public void run() throws Exception {
				Job refresh = new Job(Messages.getString("PerforceChangeSetManager.refreshing_job_name")) {
					protected IStatus run(IProgressMonitor monitor) {
						Debug.TimestampMarker initMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, getClass().getSimpleName() + ".initializeSets()");
						try {
							// AVOID_UPDATE defers resource change notifications until warmup
							// finishes, and getRule() keeps conflicting workspace operations out
							// while it runs.
							ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
	              public void run(IProgressMonitor monitor) throws CoreException {
	                  warmup(monitor);
	              }
	            }, getRule(), IWorkspace.AVOID_UPDATE, monitor);
						} catch (CoreException e) {
							// A failed warmup becomes the job's result status; the finally block
							// still reports the timing marker.
							return e.getStatus();
						} finally {
							initMarker.report(MessageFormat.format("Summary", ""));
						}
						return Status.OK_STATUS;
					}

					public boolean belongsTo(Object family) {
						// Joining the synchronize-operation family lets this job be found, waited
						// for or cancelled together with synchronize operations.
						if (ISynchronizeManager.FAMILY_SYNCHRONIZE_OPERATION.equals(family) || super.belongsTo(family)) {
							return true;
						}
						return false;
					}
				};
				refresh.schedule();										
			}
		});
	}

  /**
   * Looks only at each connection's cached pending changelists, without querying the server, and
   * returns the first id match or null.
   */
  protected IP4PendingChangelist findPendingChangelist(long id) {
    for (IP4Connection connection: P4Workspace.getWorkspace().getConnections()) {
      for (IP4PendingChangelist p4list : connection.getCachedPendingChangelists()) {
        if (p4list instanceof IP4PendingChangelist && id == p4list.getId()) {
          return p4list;
        }
      }
    }
    return null;
  }

	/**
	 * Walks the cached pending changelists of every connection and logs each name; it does not
	 * change any set itself.
	 */
	protected void warmup(IProgressMonitor monitor) throws CoreException {
		for (IP4Connection connection: P4Workspace.getWorkspace().getConnections()) {
			for (IP4PendingChangelist p4list : connection.getCachedPendingChangelists()) {
				Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL,
				    String.format("%s: Refreshing \"%s\"", getSubscriber().getName(), p4list.getName()));
			}
		}
	}
	
	/**
	 * Keeps only file members and removes duplicates; the order of the returned array is not
	 * defined.
	 */
	protected IP4File[] getPerforceFiles(IP4Changelist p4change) {
		Set<IP4File> p4Files = new HashSet<IP4File>();
		for (IP4Resource resource : p4change.members()) {
			if (resource instanceof IP4File) {
				p4Files.add((IP4File)resource);
			}
		}
		return p4Files.toArray(new IP4File[p4Files.size()]);
	}
}
