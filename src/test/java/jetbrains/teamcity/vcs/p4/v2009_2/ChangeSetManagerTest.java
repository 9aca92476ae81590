/*
 * Checks that the change-set manager made by P42009_2RemoterunProvider turns Perforce pending
 * changelists into change sets. Files left in the default changelist go to the default set passed
 * in. Every other changelist gets a PerforceChangeSet holding its files, with the changelist
 * description as its comment and an icon that shows whether it is shelved. Each test opens files
 * through a PerforceFixture, moves them between changelists, and looks up a changelist's set
 * through set, which first waits for the manager's pending work.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import static org.junit.Assert.*;

import com.perforce.team.core.p4java.IP4PendingChangelist;

import java.util.Arrays;

import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.launch.EquinoxRunner;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceChangeSetManager.PerforceChangeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class ChangeSetManagerTest {

  private P42009_2RemoterunProvider myProvider;
  private ActiveChangeSet myDefaultSet;
  private SubscriberChangeSetManager myManager;

  @Before
  public void setUp() {
    myProvider = new P42009_2RemoterunProvider();
    // The default set is handed to createChangeSetManager, so resources of the default changelist
    // land in it, as the first assertion checks.
    myDefaultSet = new ActiveChangeSet(new SubscriberChangeSetManager(myProvider.getSubscriber()), "Default");
    myManager = (SubscriberChangeSetManager) myProvider.createChangeSetManager(myDefaultSet);
  }

  @After
  public void tearDown() {
    myProvider.dispose();
  }

  private PerforceChangeSet set(IP4PendingChangelist changelist) {
    // The manager updates its sets in the background. Without the wait, a just-created changelist
    // may have no set yet, so null comes back and the caller fails with a NullPointerException.
    myManager.waitUntilDone(new NullProgressMonitor());
    for (ChangeSet set : myManager.getSets()) {
      if (set instanceof PerforceChangeSet && ((PerforceChangeSet) set).getId() == changelist.getId()) {
        return (PerforceChangeSet) set;
      }
    }
    return null;
  }

  @Test
  public void changeSetsFollowPendingChangelists() throws Exception {
    PerforceFixture fixture = new PerforceFixture("a.txt", "b.txt");
    fixture.edit("a.txt", "a 2");
    fixture.edit("b.txt", "b 2");
    IP4PendingChangelist first = fixture.myConnection.createPendingChangelist("Fix b");
    // Lets the manager handle the new changelist before b.txt is moved into it.
    myManager.waitUntilDone(new NullProgressMonitor());
    fixture.p4("b.txt").reopen(first);

    assertEquals(Arrays.asList(fixture.file("a.txt")), Arrays.asList(myDefaultSet.getResources()));
    assertEquals(Arrays.asList(fixture.file("b.txt")), Arrays.asList(set(first).getResources()));
    assertEquals("Fix b", set(first).getComment());

    IP4PendingChangelist second = fixture.myConnection.createPendingChangelist("Fix b again");
    myManager.waitUntilDone(new NullProgressMonitor());
    fixture.p4("b.txt").reopen(second);
    PerforceChangeSet target = set(second);
    for (ChangeSet set : myManager.getSets()) {
      // After b.txt moves to the second changelist, only the target set among the manager's sets
      // contains it, so the file has left the first changelist's set.
      assertEquals(set == target, set.contains(fixture.file("b.txt")));
    }
  }

  @Test
  public void iconShowsWhetherTheChangelistIsShelved() throws Exception {
    PerforceFixture fixture = new PerforceFixture("a.txt");
    fixture.edit("a.txt", "a 2");
    IP4PendingChangelist changelist = fixture.myConnection.createPendingChangelist("Fix a");
    fixture.p4("a.txt").reopen(changelist);

    // assertSame requires the adapter to return the very image SharedImages holds for that path.
    assertSame(SharedImages.getImageByPath("icons/obj16/p4_change.gif"), Platform.getAdapterManager().getAdapter(set(changelist), Image.class));
    changelist.shelve();
    assertSame(SharedImages.getImageByPath("icons/obj16/p4_change_shelved.gif"), Platform.getAdapterManager().getAdapter(set(changelist), Image.class));
  }
}
