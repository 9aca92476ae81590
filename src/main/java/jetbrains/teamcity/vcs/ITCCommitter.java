package jetbrains.teamcity.vcs;

import java.util.Collection;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;

/**
 * Commits what a remote run tested, and reverts local changes.
 */
public interface ITCCommitter {

  /**
   * The session cannot be committed as it is; the status tells why.
   */
  class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    private final IStatus myStatus;

    public ValidationException(IStatus status) {
      super(status.getMessage());
      myStatus = status;
    }

    public IStatus getStatus() {
      return myStatus;
    }
  }

  void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor) throws TeamException;

  /**
   * Commits the content the session recorded.
   */
  void doDelayedCommit(IRemoteRunSessionData sessionData, IProgressMonitor monitor) throws ValidationException, TeamException;

  void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException;
}
