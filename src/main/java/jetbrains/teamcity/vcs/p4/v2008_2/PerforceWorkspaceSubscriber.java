/*
 * Adapts the Perforce team provider's subscriber to the Eclipse Team `Subscriber` API and adds a
 * delayed commit for remote runs. Sync queries go to a native `PerforceSubscriber` that is fetched
 * lazily and then listened to. Outgoing deletions seen in `getSyncInfo` are cached per parent
 * container in a static map shared by every instance and guarded by synchronizing on the map.
 * `collectOutOfSync` adds these cached deletions to its result, and `subscriberResourceChanged`
 * drops them once the file is back in sync. `doDelayedCommit` refreshes the session files, maps
 * them to Perforce files, checks revisions and shelved changes, opens files for edit, applies the
 * session patch and submits per pending changelist; a finally block then reopens files newer than
 * the session file and applies the undo patch.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import com.perforce.team.core.PerforceProviderPlugin;
import com.perforce.team.core.p4java.IP4Changelist;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.IP4Resource;
import com.perforce.team.core.p4java.IP4ShelvedChangelist;
import com.perforce.team.core.p4java.P4Workspace;
import com.perforce.team.core.p4java.synchronize.PerforceSubscriber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jetbrains.buildServer.util.FileUtil;
import jetbrains.buildServer.vcs.patches.Patcher;
import jetbrains.teamcity.Activator;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.LocalPatcher;
import jetbrains.teamcity.core.remote.PatcherHelper;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.Messages;
import jetbrains.teamcity.vcs.p4.P4SyncInfo;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.subscribers.ISubscriberChangeListener;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.jetbrains.annotations.NotNull;

public class PerforceWorkspaceSubscriber extends Subscriber implements ITCCommitter, ISubscriberChangeListener {
	/**
	 * Detaches from the native subscriber only if one was obtained; before any delegating call
	 * this does nothing.
	 */
	public void dispose() {
		if (null != myNativeSubscriber) {
			myNativeSubscriber.removeListener(this);
		}
	}
	
	@Override
	public String getName() {
		return Messages.getString("PerforceWorkspaceSubscriber.provider.name"); //$NON-NLS-1$
	}
	
	@Override
	public IResourceVariantComparator getResourceComparator() {
		return getNativeSubscriber().getResourceComparator();
	}
	
	/**
	 * Prefers the remote ID carried by an `ITCSyncInfo`. Otherwise it builds the ID from the
	 * workspace resource's connection address and depot path. It returns null when the resource is
	 * unknown to the workspace, or when either part is missing (that case is logged).
	 */
	public String getResourceURI(@NotNull IResource local, @NotNull IProgressMonitor monitor) throws TeamException {
		SyncInfo syncInfo = getSyncInfo(local);
		if (syncInfo instanceof ITCSyncInfo) {
			return ((ITCSyncInfo) syncInfo).getRemoteID();
		}
		final IP4Resource p4Resource = P4Workspace.getWorkspace().getResource(local);
		if (p4Resource != null) {
			final String depotPath = p4Resource.getRemotePath();
			final String address = p4Resource.getConnection().getAddress();
			if ((address != null) && (depotPath != null)) {
				return P4SyncInfo.getId(address, depotPath);
			} else {
				Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("P4Resource(%s) is not initialized properly: address=%s depotPath=%s", local, address, depotPath));
			}
		}
		return null;
	}
	
	@Override
	public SyncInfo getSyncInfo(IResource resource) throws TeamException {
		if (isSupervised(resource)) {
			// The cast assumes the native subscriber hands back the Perforce sync info type; any
			// other type throws `ClassCastException` here.
			com.perforce.team.core.p4java.synchronize.PerforceSyncInfo syncInfo = (com.perforce.team.core.p4java.synchronize.PerforceSyncInfo) getNativeSubscriber().getSyncInfo(resource);
			if (syncInfo != null) {
				final IContainer parent = syncInfo.getLocal().getParent();
				// The wrapper, not the native info, is what gets cached and returned, so callers
				// see this subscriber as its owner.
				final PerforceSyncInfo newSyncInfo = new PerforceSyncInfo(this, syncInfo);
				//Cache outgoing deletions per parent container
				try {
					synchronized (ourDeletedFiles) {
						// The direction bits must equal OUTGOING and the change bits DELETION. For
						// example, kind 6 (OUTGOING 4 | DELETION 2) gives 6 & 12 = 4 and 6 & 3 =
						// 2, so it is cached. Any other kind removes the file from its parent's
						// cached set.
						if ((syncInfo.getKind() & SyncInfo.DIRECTION_MASK) == SyncInfo.OUTGOING && (syncInfo.getKind() & SyncInfo.CHANGE_MASK) == SyncInfo.DELETION) {
							HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo> deletedFiles = ourDeletedFiles.get(parent);
							
							if (deletedFiles == null) {
								deletedFiles = new HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>();
								ourDeletedFiles.put(parent, deletedFiles);
							}
							deletedFiles.add(newSyncInfo);
						} else {
							HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo> deletedFiles = ourDeletedFiles.get(parent);
							
							if (deletedFiles != null) {
								deletedFiles.remove(newSyncInfo);
							}
						}
					}
				} catch (Throwable t) {
					// A failure while updating the cache is only logged; the sync info is still
					// returned.
					Debug.getInstance().log(Debug.DEBUG_VCS, t);
				}
				return newSyncInfo;
			}
		}
		return null;
	}
	
	@Override
	public boolean isSupervised(IResource resource) throws TeamException {
		if (resource == null) return false;
		// Derived, linked and team-private resources, and those with the ignore hint, are rejected
		// before the native subscriber is asked.
		if (resource.isDerived() || resource.isLinked() ||
				resource.isTeamPrivateMember()) {
			return false;
		}
		if (PerforceProviderPlugin.isIgnoredHint(resource)) return false;
		return getNativeSubscriber().isSupervised(resource);
	}
	
	@Override
	public void collectOutOfSync(IResource[] rs, int depth, SyncInfoSet set, IProgressMonitor monitor) {
		// A null array means "all roots of the native subscriber".
		if (rs == null) {
			rs = roots();
		}
		super.collectOutOfSync(rs, depth, set, monitor);
		// Entries whose direction is incoming are dropped, so only outgoing and conflicting
		// changes stay in the set.
		set.removeIncomingNodes();
		// `beginInput` batches the additions below into one change notification. `endInput` sits
		// in the finally block so the set is never left in batch mode.
		set.beginInput();
		try {
			synchronized (ourDeletedFiles) {
				for (IResource resource : rs) {
					for (Map.Entry<IContainer, HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>> entry : ourDeletedFiles.entrySet()) {
						final IContainer container = entry.getKey();
						// A cached container matches when the requested resource's location is a
						// prefix of the container's location. For example, resource /ws/proj
						// matches container /ws/proj/src.
						if (resource.getLocation().isPrefixOf(container.getLocation())) {
							final HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo> cachedSyncInfo = entry.getValue();
							// The cached set is copied into a temporary `SyncInfoSet` so all its
							// entries are added in one `addAll`.
							final SyncInfoSet deletedSyncInfo = new SyncInfoSet(cachedSyncInfo.toArray(new SyncInfo[cachedSyncInfo.size()]));
							set.addAll(deletedSyncInfo);
						}
					}
				}
			}
		} catch (Throwable t) {
			Debug.getInstance().log(Debug.DEBUG_VCS, t);
		} finally {
			set.endInput(monitor);
		}
	}
	
	@Override
	public IResource[] members(@NotNull IResource resource) throws TeamException {
		// The `HashSet` collapses duplicate members; an unsupervised resource yields an empty
		// array.
		HashSet<IResource> members = new HashSet<IResource>();
		if (isSupervised(resource)) {
			IResource[] rawMembers = getNativeSubscriber().members(resource);
			members.addAll(Arrays.asList(rawMembers));
		}
		return members.toArray(new IResource[members.size()]);
	}
	
	@Override
	public void refresh(IResource[] resources, int depth, IProgressMonitor monitor) throws TeamException {
		final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, getName() + ".refresh"); //$NON-NLS-1$
		getNativeSubscriber().refresh(resources, depth, monitor);
		fullMarker.report(MessageFormat.format("Summary for {0} resource(s)", resources.length)); //$NON-NLS-1$
	}
	
	@Override
	public IResource[] roots() {
		return getNativeSubscriber().roots();
	}
	
	/**
	 * Every delegating method goes through this getter, so the listener is registered once, on
	 * first use, and `ourInstance` is recorded at the same time.
	 */
	protected PerforceSubscriber getNativeSubscriber() {
		if (myNativeSubscriber == null) {
			myNativeSubscriber = PerforceSubscriber.getSubscriber();
			myNativeSubscriber.addListener(this);
			ourInstance = this;
		}
		
		return myNativeSubscriber;
	}
	
	@Override
	public void subscriberResourceChanged(ISubscriberChangeEvent[] deltas) {
		try {
			synchronized (ourDeletedFiles) {
				for (final ISubscriberChangeEvent delta : deltas) {
					final IResource resource = delta.getResource();
					final SyncInfo nativeSyncInfo = getNativeSubscriber().getSyncInfo(resource);
					//Clean ourDeletedFiles cache for not out of sync files
					if (nativeSyncInfo == null || SyncInfo.isInSync(nativeSyncInfo.getKind())) {
						for (final Map.Entry<IContainer, HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>> entry : ourDeletedFiles.entrySet()) {
							// Only containers at or above the resource are searched. Once one
							// cached entry for the resource is removed, the scan of containers
							// stops, so at most one entry is removed per delta.
							if (entry.getKey().getLocation().isPrefixOf(resource.getLocation())) {
								boolean removed = false;
								for (Iterator<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo> iterator = entry.getValue().iterator(); iterator.hasNext();) {
									final com.perforce.team.core.p4java.synchronize.PerforceSyncInfo syncInfo = iterator.next();
									if (syncInfo.getLocal().equals(resource)) {
										iterator.remove();
										removed = true;
										break;
									}
								}
								if (removed) break;
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			Debug.getInstance().log(Debug.DEBUG_VCS, e);
		}
		// Events are forwarded even if cache cleanup failed, but only when there is at least one.
		if (deltas.length > 0) {
			fireTeamResourceChange(deltas);
		}
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	
	//---- ITCCommitter
	
	public void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ITCCommitter.ValidationException, TeamException {
		final Debug.TimestampMarker fullMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, "PerforceWorkspaceSubscriber.doDelayedCommit"); //$NON-NLS-1$
		
		// Progress weights are 40 refresh, 10 validation, 5 patch, 40 submit and 5 rollback,
		// adding up to the 100 declared here.
		monitor.beginTask(null, 100);
		try {
			monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.synchronize.step.name")); //$NON-NLS-1$
			Collection<IFile> resources = doRefresh(sessionData, monitor);
			monitor.worked(40);
			// Cancelling returns without error; up to this point no file has been opened or
			// patched.
			if (monitor.isCanceled()) return;
			
			IP4File[] perforceFiles = getPerforceFiles(resources);
			if (monitor.isCanceled()) return;
			
			final Debug.TimestampMarker validationMarker = fullMarker.createChild();
			monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.validating.step.name")); //$NON-NLS-1$
			IStatus validationStatus = validate(sessionData, perforceFiles, monitor);
			monitor.worked(10);
			validationMarker.report(MessageFormat.format("{0} validated for commit", resources.size())); //$NON-NLS-1$
			if (!validationStatus.isOK()) {
				// Validation failures abort the commit before any file is opened, patched or
				// submitted.
				throw new ITCCommitter.ValidationException(validationStatus);
			}
			
			LocalPatcher patcher = null;
			// Computed before the patch touches any file. It collects files whose local copy is
			// newer than the session file, and the finally block reopens exactly these.
			IP4File[] modified = getModified(sessionData, perforceFiles, monitor);
			
			// Any failure in patching or submitting is wrapped in an ERROR `TeamException`; the
			// rollback in the finally block still runs.
			try {
				if (monitor.isCanceled()) return;
				
				patcher = PatcherHelper.createPatcher(new File(""), sessionData); //$NON-NLS-1$
				
				monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.applypatch.step.name")); //$NON-NLS-1$
				// Files must be open for edit before the patch writes to them.
				doReopen(perforceFiles, monitor);
				patcher.applyPatch();
				monitor.worked(5);
				
				final Debug.TimestampMarker commitMarker = fullMarker.createChild();
				monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.submit.step.name")); //$NON-NLS-1$
				doSubmit(sessionData, perforceFiles, monitor);
				monitor.worked(40);
				commitMarker.report(MessageFormat.format("{0} submitted", perforceFiles.length)); //$NON-NLS-1$
			} catch (Exception e) {
				throw new TeamException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, IStatus.ERROR, e.getMessage(), e));
			} finally {
				monitor.subTask(Messages.getString("PerforceWorkspaceSubscriber.rollbackpatch.step.name")); //$NON-NLS-1$
				doReopen(modified, monitor);
				if (patcher != null) {
					patcher.close();
					try {
						Patcher undoPatcher = patcher.createUndoPatcher();
						if (undoPatcher != null) undoPatcher.applyPatch();
					} catch (IOException e) {
						throw new TeamException(Util.createStatus(e));
					}
				}
				monitor.worked(5);
			}
		} finally {
			// `monitor.done` and the summary report run on every exit, including cancellation and
			// failure.
			monitor.done();
			fullMarker.report(MessageFormat.format("Summary for {0}", sessionData.getPaths().size())); //$NON-NLS-1$
		}
	}
	
	/**
	 * Makes one submit per pending changelist, using the session comment and passing only that
	 * list's files. A file in a non-pending changelist makes the grouping throw before anything is
	 * submitted.
	 */
	protected void doSubmit(IRemoteRunSessionData sessionData, IP4File[] p4files, IProgressMonitor monitor) throws CoreException {
		Map<IP4PendingChangelist, Collection<IP4File>> map = getChangeListMap(p4files);
		for (Map.Entry<IP4PendingChangelist, Collection<IP4File>> entry : map.entrySet()) {
			IP4PendingChangelist changeList = entry.getKey();
			Collection<IP4File> files = entry.getValue();
			IP4File[] changeFiles = files.toArray(new IP4File[files.size()]);
			changeList.submit(sessionData.getComment(), changeFiles);
		}
	}
	
	/**
	 * Opens for edit each file not already open, then refreshes only those files at depth zero
	 * through `SafeRunner`, so refresh errors are reported rather than thrown. If opening throws,
	 * the error is logged and every given file's local copy is made writable instead, including
	 * files that were already open.
	 */
	protected void doReopen(IP4File[] p4files, final IProgressMonitor monitor) {
		try {
			final ArrayList<IResource> resources = new ArrayList<IResource>(p4files.length);
			for (IP4File p4file : p4files) {
				if (!p4file.isOpened()) {
					p4file.edit();
					resources.add(p4file.getLocalFileForLocation());
				}
			}
			SafeRunner.run(new SafeRunnable() {
				@Override
				public void run() throws Exception {
					getNativeSubscriber().refresh(resources.toArray(new IResource[resources.size()]), IResource.DEPTH_ZERO, monitor);
				}
			});
		} catch (Throwable e) {
			Activator.getDefault().getLog().log(Util.createStatus(e));
			ArrayList<IResource> resources = new ArrayList<IResource>(p4files.length);
			for (IP4File p4file : p4files) {
				resources.add(p4file.getLocalFileForLocation());
			}
			Util.setReadonly(resources, false, monitor);
		}
	}
	
	/**
	 * Uses strict comparison against the session file's modification time. For example, with the
	 * session file at 1000 ms, a local file at 1500 ms is included and one at 1000 ms is not.
	 */
	private IP4File[] getModified(IRemoteRunSessionData sessionData, IP4File[] perforceFiles, IProgressMonitor monitor) {
		ArrayList<IP4File> modified = new ArrayList<IP4File>();
		long snapshotTimeStamp = sessionData.getFile().lastModified();
		for (IP4File p4file : perforceFiles) {
			if (p4file.getLocalFileForLocation().getLocation().toFile().lastModified() > snapshotTimeStamp) {
				modified.add(p4file);
			}
		}
		return modified.toArray(new IP4File[modified.size()]);
	}
	
	/**
	 * Groups files by their pending changelist, keeping input order within each group. The first
	 * file whose changelist is null or not pending aborts with a `CoreException` naming that list,
	 * or "<empty>" for null.
	 */
	protected Map<IP4PendingChangelist, Collection<IP4File>> getChangeListMap(IP4File[] perforceFiles) throws CoreException {
		HashMap<IP4PendingChangelist, Collection<IP4File>> map = new HashMap<IP4PendingChangelist, Collection<IP4File>>();
		for (IP4File file : perforceFiles) {
			IP4Changelist changeList = file.getChangelist();
			if (!(changeList instanceof IP4PendingChangelist)) {
				throw new CoreException(Util.createStatus(IStatus.ERROR, MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.wrong.changelist.exception"), changeList == null ? "<empty>" : changeList.getName()))); //$NON-NLS-1$
			}
			IP4PendingChangelist pendingChangeList = (IP4PendingChangelist) changeList;
			Collection<IP4File> pendingFiles = map.get(pendingChangeList);
			if (pendingFiles == null) {
				pendingFiles = new ArrayList<IP4File>();
				map.put(pendingChangeList, pendingFiles);
			}
			pendingFiles.add(file);
		}
		return map;
	}
	
	/**
	 * Compares each file's have-revision with the version the session recorded for its canonical
	 * local path. A missing version or a mismatch adds a CANCEL child, which makes the
	 * `MultiStatus` non-OK. For example, have-revision 5 against recorded "4" is a conflict. The
	 * values are compared as strings, so "05" would not match 5.
	 */
	protected IStatus _validate(IRemoteRunSessionData sessionData, IP4File[] perforceFiles, IProgressMonitor monitor) {
		MultiStatus status = new MultiStatus(Activator.PLUGIN_ID, Status.OK, Messages.getString("PerforceWorkspaceSubscriber.validation.failed.status.message"), null); //$NON-NLS-1$
		
		for (IP4File perforceFile : perforceFiles) {
			try {
				int currentRevision = perforceFile.getHaveRevision();
				String perforceLocalPath = perforceFile.getLocalPath();
				String sessionLocalPath = new File(perforceLocalPath).getCanonicalPath();
				String ranRevision = sessionData.getVersion(sessionLocalPath);
				if (null == ranRevision) {
					String errorMessage = MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.no.sessiondata.error.message"), perforceFile.getLocalPath()); //$NON-NLS-1$
					status.add(Util.createStatus(IStatus.CANCEL, errorMessage));
				} else if (!String.valueOf(currentRevision).equals(ranRevision)) {
					String errorMessage = MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.validation.conflict.pattern"), perforceFile.getLocalPath(), ranRevision, currentRevision); //$NON-NLS-1$
					status.add(Util.createStatus(IStatus.CANCEL, errorMessage));
				}
			} catch (Throwable e) {
				// An error while checking one file is only logged, so that file adds no status and
				// does not block the commit.
				Debug.getInstance().log(Debug.DEBUG_VCS, e);
			}
		}
		return status;
	}
	
	/**
	 * Adds a shelved-files check to the revision check. The cast requires `_validate` and any
	 * override of it to return a `MultiStatus`.
	 */
	protected IStatus validate(IRemoteRunSessionData sessionData, IP4File[] perforceFiles, IProgressMonitor monitor) {
		MultiStatus superStatus = (MultiStatus) _validate(sessionData, perforceFiles, monitor);
		
		try {
			Map<IP4PendingChangelist, Collection<IP4File>> map = getChangeListMap(perforceFiles);
			for (IP4PendingChangelist list : map.keySet()) {
				IP4ShelvedChangelist shelvedChange = list.getShelvedChanges();
				// Refreshing the shelved changelist before reading its members makes the check use
				// current server state. Any shelved member adds a CANCEL child naming the list and
				// its members.
				if (list.isShelved() && shelvedChange != null) {
					shelvedChange.refresh();
					if (shelvedChange.members() != null && shelvedChange.members().length > 0) {
						String shelvedMembers = Arrays.toString(shelvedChange.members());
						superStatus.add(Util.createStatus(IStatus.CANCEL, String.format(
								Messages.getString("P42009_2WorkspaceSubscriber.shelved.resources.found.template"), list.getName(), shelvedMembers)));
					}
				}
			}
			return superStatus;
		} catch (CoreException e) {
			// If grouping fails, only the grouping error is returned and the revision results are
			// discarded.
			return e.getStatus();
		}
	}
	
	/**
	 * Maps resources to Perforce files in three ways. A wrapped sync info with a file adds that
	 * file. A wrapped sync info without a file is logged and skipped, so the result can be shorter
	 * than the input. A resource with no sync info that the native subscriber still supervises is
	 * taken from the workspace as an in-sync `IP4File`; anything else throws.
	 */
	protected IP4File[] getPerforceFiles(Collection<? extends IResource> resources) throws TeamException {
		ArrayList<IP4File> files = new ArrayList<IP4File>(resources.size());
		for (IResource resource : resources) {
			SyncInfo syncInfo = getSyncInfo(resource);
			if (syncInfo instanceof PerforceSyncInfo) {
				PerforceSyncInfo perforceSyncInfo = (PerforceSyncInfo) syncInfo;
				IP4File perforceFile = perforceSyncInfo.getP4File();
				if (perforceFile != null) {
					files.add(perforceFile);
				} else {
					Debug.getInstance().log(Debug.DEBUG_VCS, MessageFormat.format("Could not get IP4File for \"{0}\"", syncInfo)); //$NON-NLS-1$
				}
			} else if (getNativeSubscriber().isSupervised(resource)) {
				IP4Resource p4resource = P4Workspace.getWorkspace().getResource(resource);
				if (p4resource != null) {
					Debug.getInstance().log(Debug.DEBUG_VCS, MessageFormat.format("Found IN_SYNC resource \"{0}\"", resource)); //$NON-NLS-1$
					files.add((IP4File) p4resource);
				} else {
					throw new TeamException(Util.createStatus(IStatus.ERROR, MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.lost.perforce.resource.exception"), resource))); //$NON-NLS-1$
				}
			} else {
				throw new TeamException(Util.createStatus(IStatus.ERROR, MessageFormat.format(Messages.getString("PerforceWorkspaceSubscriber.gone.under.vcs.exception"), resource))); //$NON-NLS-1$
			}
		}
		
		return files.toArray(new IP4File[files.size()]);
	}
	
	/**
	 * Every session path must resolve to an `IFile`, or an ERROR `ValidationException` is thrown.
	 * A refresh failure becomes a CANCEL `ValidationException`. The files come back in session
	 * path order.
	 */
	private Collection<IFile> doRefresh(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ITCCommitter.ValidationException {
		ArrayList<IFile> buffer = new ArrayList<IFile>();
		
		try {
			for (String path : sessionData.toPaths()) {
				IResource resource = sessionData.getResource(path);
				if (resource instanceof IFile) {
					buffer.add((IFile) resource);
				} else {
					throw new ITCCommitter.ValidationException(
							Util.createStatus(IStatus.ERROR, String.format(
									Messages.getString("PerforceWorkspaceSubscriber.could_not_find_resource_for_delayed_commit_error_message"), path)));
				}
			}
			final IFile[] filesToRefresh = buffer.toArray(new IFile[buffer.size()]);
			refresh(filesToRefresh, IResource.DEPTH_ZERO, monitor);
		} catch (CoreException e) {
			throw new ITCCommitter.ValidationException(Util.createStatus(IStatus.CANCEL, e));
		}
		
		return buffer;
	}
	
	/**
	 * Nothing has to be prepared for this provider.
	 */
	public void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException {
	}
	
	/**
	 * Overwrites each file's local content with its have-revision from the server, forcing the
	 * write and keeping local history. The stream is closed in every case. The first failure stops
	 * the loop, leaving earlier files already reverted. The report counts input resources, not
	 * Perforce files.
	 */
	public void revert(Collection<IResource> resources, final IProgressMonitor monitor) throws TeamException {
		Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("%s: Reverting %s", getName(), resources)); //$NON-NLS-1$
		Debug.TimestampMarker revertMarker = Debug.getInstance().createMarker(Debug.PERFORMANCE_VCS, String.format("%s: Revert", getName())); //$NON-NLS-1$
		for (final IP4File p4file : getPerforceFiles(resources)) {
			InputStream content = p4file.getRemoteContents(p4file.getHaveRevision());
			try {
				p4file.getLocalFileForLocation().setContents(content, true, true, monitor);
			} catch (CoreException e) {
				throw new TeamException(e.getStatus());
			} finally {
				FileUtil.close(content);
			}
		}
		revertMarker.report(String.format("%s reverted", resources.size())); //$NON-NLS-1$
	}
	
	//Attributes
	
	private static PerforceWorkspaceSubscriber ourInstance;
	/**
	 * Set on first use by `getNativeSubscriber`, which also registers this object as its listener.
	 */
	private PerforceSubscriber myNativeSubscriber;
	
	/**
	 * Shared by every instance: parent container mapped to the outgoing deletions cached under it.
	 * Every access synchronizes on the map itself.
	 */
	protected static final HashMap<IContainer, HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>> ourDeletedFiles = new HashMap<IContainer, HashSet<com.perforce.team.core.p4java.synchronize.PerforceSyncInfo>>();
}
