package jetbrains.teamcity.vcs;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.remote.RemoteResource;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The state of a file that a remote run sends.
 */
public interface ITCSyncInfo {

  RemoteResource getRemoteResource();

  boolean isCopied();

  /**
   * The label of the changelist the file is in.
   */
  String getChangelist();

  URI getLocalURI();

  String getRemoteID();

  String getRevision();

  Date getRevisionDate(IProgressMonitor monitor);
}
