/*
 * Perforce remote-run provider that turns itself on only when the installed Perforce plug-in
 * bundle is newer than 2009.2.0. The check runs once in the constructor, and any failure there is
 * logged and leaves the provider inactive. Once active, the provider creates the 2009.2 subscriber
 * and change set manager lazily and caches them. While inactive it creates nothing and returns
 * whatever the inherited fields hold.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import com.perforce.team.core.PerforceProviderPlugin;

import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.p4.v2008_2.P4RemoterunProvider;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceWorkspaceSubscriber;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class P42009_2RemoterunProvider extends P4RemoterunProvider {
  
  /**
   * Starts false and is set only by a passing version check.
   */
  private boolean active;
  
  public P42009_2RemoterunProvider() {
    super(true);
    try {
      final Bundle bundle = PerforceProviderPlugin.getPlugin().getBundle();
      final Version version = Util.getBundleVersion(bundle);
      // compareTo greater than zero means strictly newer, so 2009.2.0 itself stays inactive while
      // 2009.2.1 is accepted.
      final Version lowest = new Version(2009, 2, 0);
      if (version.compareTo(lowest) > 0) {
        active = true;
        Debug.getInstance().log(
            Debug.DEBUG_VCS_DETAIL,
            String.format("Use %s for Perforce serving", getClass().getSimpleName()));
      } else {
        Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, String.format("Perforce %s cannot be served by %s", bundle.toString(),
            getClass().getSimpleName()));
      }
    } catch (Throwable t) {
      // Any error while reading the plug-in or its version lands here, and active stays false.
      Debug.getInstance().log(Debug.DEBUG_VCS_DETAIL, t.getMessage());
    }
  }

  @Override
  public boolean isActive() {
    return active;
  }
  
  @Override
  public ActiveChangeSetManager createChangeSetManager(ActiveChangeSet defaultChangeset) {
    // Created once, with the subscriber obtained through getSubscriber, so the manager and other
    // callers share one subscriber instance.
    if (myChangesetManager == null && isActive()) {
      myChangesetManager = new P42009_2ChangesetManager(getSubscriber(), defaultChangeset);
    }
    return myChangesetManager;
  }
  
  @Override
  @NotNull
  public PerforceWorkspaceSubscriber getSubscriber() {
    // Created on first use only while active, then reused on every later call.
    if (mySubscriber == null && isActive()) { 
      mySubscriber = new P42009_2WorkspaceSubscriber();
    }
    return mySubscriber;
  }

}
