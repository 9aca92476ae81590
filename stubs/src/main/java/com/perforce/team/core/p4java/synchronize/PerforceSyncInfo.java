// Stand-in for the Perforce plug-in: a Team sync info whose kind follows the file's Perforce
// state.
package com.perforce.team.core.p4java.synchronize;

import com.perforce.team.core.p4java.IP4File;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;

public class PerforceSyncInfo extends SyncInfo {

  private final IP4File myFile;

  public PerforceSyncInfo(IResource local, IResourceVariant base, IResourceVariant remote, IResourceVariantComparator comparator, IP4File file) {
    super(local, base, remote, comparator);
    myFile = file;
  }

  public IP4File getP4File() {
    return myFile;
  }

  /**
   * Opened for add, edit or delete is an outgoing addition, change or deletion; a have revision
   * below a head that is still there to get is incoming; both together conflict.
   */
  @Override
  protected int calculateKind() throws TeamException {
    if (myFile == null) {
      return super.calculateKind();
    }
    String action = myFile.getAction();
    int have = myFile.getHaveRevision();
    boolean headDeleted = IP4File.ACTION_DELETE.equals(myFile.getHeadAction());
    boolean incoming = have < myFile.getHeadRevision() && !(have == 0 && headDeleted);
    if (action != null && incoming) {
      return CONFLICTING | CHANGE;
    }
    if (action != null) {
      return OUTGOING | (IP4File.ACTION_ADD.equals(action) ? ADDITION : IP4File.ACTION_DELETE.equals(action) ? DELETION : CHANGE);
    }
    if (incoming) {
      return INCOMING | (have == 0 ? ADDITION : headDeleted ? DELETION : CHANGE);
    }
    return IN_SYNC;
  }
}
