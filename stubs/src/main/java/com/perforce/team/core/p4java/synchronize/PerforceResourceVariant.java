// Stand-in for the Perforce plug-in: one depot revision of a file as a Team resource variant.
package com.perforce.team.core.p4java.synchronize;

import com.perforce.team.core.p4java.IP4File;

import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.team.core.variants.IResourceVariant;

class PerforceResourceVariant implements IResourceVariant {

  private final IP4File myFile;
  private final int myRevision;

  PerforceResourceVariant(IP4File file, int revision) {
    myFile = file;
    myRevision = revision;
  }

  public String getName() {
    return myFile.getLocalFileForLocation().getName();
  }

  public boolean isContainer() {
    return false;
  }

  public IStorage getStorage(org.eclipse.core.runtime.IProgressMonitor monitor) {
    class RevisionStorage extends PlatformObject implements IStorage {
      public InputStream getContents() {
        return myFile.getRemoteContents(myRevision);
      }

      public IPath getFullPath() {
        return new Path(myFile.getRemotePath());
      }

      public String getName() {
        return PerforceResourceVariant.this.getName();
      }

      public boolean isReadOnly() {
        return true;
      }
    }
    return new RevisionStorage();
  }

  public String getContentIdentifier() {
    return "#" + myRevision; //$NON-NLS-1$
  }

  public byte[] asBytes() {
    return getContentIdentifier().getBytes();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof PerforceResourceVariant
        && ((PerforceResourceVariant) other).myFile.getRemotePath().equals(myFile.getRemotePath())
        && ((PerforceResourceVariant) other).myRevision == myRevision;
  }

  @Override
  public int hashCode() {
    return myFile.getRemotePath().hashCode() + myRevision;
  }
}
