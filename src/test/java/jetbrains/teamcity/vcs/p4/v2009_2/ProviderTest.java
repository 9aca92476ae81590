/*
 * Checks that P42009_2RemoterunProvider, like the base P4RemoterunProvider, is active. It must
 * create one 2009.2 subscriber and one change-set manager and return the same ones on later calls,
 * and after dispose, edits must no longer reach the default set. A provider built with true is
 * inactive and creates neither.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import static org.junit.Assert.*;

import jetbrains.teamcity.launch.EquinoxRunner;
import jetbrains.teamcity.vcs.p4.v2008_2.P4RemoterunProvider;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceWorkspaceSubscriber;

import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ProviderTest {

  @Test
  public void servesThePerforcePluginAndCreatesItsPartsOnce() throws Exception {
    P42009_2RemoterunProvider provider = new P42009_2RemoterunProvider();
    assertTrue(provider.isActive());
    assertTrue(new P4RemoterunProvider().isActive());

    PerforceWorkspaceSubscriber subscriber = provider.getSubscriber();
    assertTrue(subscriber instanceof P42009_2WorkspaceSubscriber);
    assertSame(subscriber, provider.getSubscriber());
    ActiveChangeSet defaultSet = new ActiveChangeSet(new SubscriberChangeSetManager(subscriber), "Default"); //$NON-NLS-1$
    ActiveChangeSetManager manager = provider.createChangeSetManager(defaultSet);
    assertTrue(manager instanceof P42009_2ChangesetManager);
    // The second call returns the first manager, whatever default set it is given.
    assertSame(manager, provider.createChangeSetManager(null));

    provider.dispose();
    PerforceFixture fixture = new PerforceFixture("a.txt"); //$NON-NLS-1$
    fixture.edit("a.txt", "edited"); //$NON-NLS-1$ //$NON-NLS-2$
    // The fixture is created after dispose, so the edit of a.txt must not reach the old default
    // set.
    assertEquals(0, defaultSet.getResources().length);
  }

  @Test
  public void inactiveProviderCreatesNothing() {
    P4RemoterunProvider provider = new P4RemoterunProvider(true) {
    };
    assertFalse(provider.isActive());
    assertNull(provider.getSubscriber());
    assertNull(provider.createChangeSetManager(null));
  }
}
