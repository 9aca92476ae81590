/*
 * Decides from the installed Perforce plugin's bundle version whether this provider serves
 * Perforce. When it does, it lazily builds one shared workspace subscriber and one change set
 * manager on top of that subscriber. The constructor sets the active flag, and both getters create
 * their object only while it is set. dispose releases whichever of the two objects was created.
 */
package jetbrains.teamcity.vcs.p4.v2008_2;

import com.perforce.team.core.PerforceProviderPlugin;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunProvider;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class P4RemoterunProvider implements IRemoteRunProvider {

  protected PerforceWorkspaceSubscriber mySubscriber;
  protected PerforceChangeSetManager myChangesetManager;
  protected boolean active;

  /**
   * Skips the version check, so active stays false and nothing is created unless a subclass sets
   * the fields itself.
   */
  protected P4RemoterunProvider(boolean test) {

  }

  public P4RemoterunProvider() {
    try {
      Bundle bundle = PerforceProviderPlugin.getPlugin().getBundle();
      Version version = Util.getBundleVersion(bundle);
      Version lowest = new Version(2009, 2, 0);
      Version highest = new Version(2012, 3, 0);
      // Both bounds are exclusive: 2009.2.0 and 2012.3.0 themselves are rejected, while a version
      // such as 2010.1.0 is above lowest and below highest and activates the provider.
      if (version.compareTo(lowest) > 0 && version.compareTo(highest) < 0) {
        active = true;
        Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("Use %s for Perforce serving", getClass().getSimpleName()));
      } else {
        Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("Perforce %s cannot be served by %s", bundle.toString(), getClass().getSimpleName()));
      }
    } catch (Throwable e) {
      // Any failure while reading the plugin, its bundle or its version is only logged and leaves
      // the provider inactive.
      Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, e.getMessage());
    }
  }

  public boolean isActive() {
    return active;
  }

  public ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset) {
    // Built once and reused, so a different default set passed on a later call is ignored; returns
    // null while inactive.
    if (myChangesetManager == null && isActive()) {
      myChangesetManager = new PerforceChangeSetManager(getSubscriber(), defaultChangeset);
    }
    return myChangesetManager;
  }

  public void dispose() {
    if (myChangesetManager != null) {
      myChangesetManager.dispose();
    }
    if (mySubscriber != null) {
      mySubscriber.dispose();
    }
  }

  @NotNull
  public PerforceWorkspaceSubscriber getSubscriber() {
    // Created on first request and shared with the change set manager built above.
    if (mySubscriber == null && isActive()) {
      mySubscriber = new PerforceWorkspaceSubscriber();
    }
    return mySubscriber;
  }
}
