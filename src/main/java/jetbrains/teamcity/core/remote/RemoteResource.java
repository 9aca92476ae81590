package jetbrains.teamcity.core.remote;

import java.net.URI;

import org.eclipse.core.resources.IResource;

/**
 * A local resource with the revision and the remote id it has in its repository.
 */
public class RemoteResource {

  private final IResource myLocal;
  private final String myRevision;
  private final String myRemoteID;

  public RemoteResource(IResource local, String revision, String remoteId) {
    myLocal = local;
    myRevision = revision;
    myRemoteID = remoteId;
  }

  public String getRemoteID() {
    return myRemoteID;
  }

  public String getRevision() {
    return myRevision;
  }

  public URI getLocalURI() {
    return myLocal.getLocationURI();
  }
}
