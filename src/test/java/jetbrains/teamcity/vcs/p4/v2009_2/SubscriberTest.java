/*
 * Checks the subscriber of P42009_2RemoterunProvider on files of PerforceFixture clients. It
 * covers the sync kind, revision, changelist label, remote ID and date of each file, and which
 * resources the subscriber supervises and lists. It also checks that deletions stay outgoing until
 * submitted and raise a change event, the resource URI of files with and without depot revisions,
 * and that revert restores the have revision. A second client submitting to the same depot folder
 * makes changes incoming for the first.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import static org.junit.Assert.*;

import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import jetbrains.teamcity.launch.EquinoxRunner;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceWorkspaceSubscriber;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.Team;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class SubscriberTest {

  private P42009_2RemoterunProvider myProvider;
  private PerforceWorkspaceSubscriber mySubscriber;
  private final NullProgressMonitor myMonitor = new NullProgressMonitor();

  @Before
  public void setUp() {
    myProvider = new P42009_2RemoterunProvider();
    mySubscriber = myProvider.getSubscriber();
  }

  @After
  public void tearDown() {
    myProvider.dispose();
  }

  private ITCSyncInfo syncInfo(IResource resource) throws Exception {
    return (ITCSyncInfo) mySubscriber.getSyncInfo(resource);
  }

  private int kind(IResource resource) throws Exception {
    return ((SyncInfo) mySubscriber.getSyncInfo(resource)).getKind();
  }

  @Test
  public void syncInfoOfFiles() throws Exception {
    PerforceFixture fixture = new PerforceFixture("a.txt", "b.txt", "c.txt", "d.txt");
    fixture.edit("a.txt", "a 2");
    fixture.edit("b.txt", "b 2");
    // The surrounding spaces and newline of this description are dropped in the label expected
    // below.
    fixture.p4("b.txt").reopen(fixture.myConnection.createPendingChangelist("  Fix b \n"));
    IP4PendingChangelist undescribed = fixture.myConnection.createPendingChangelist(null);
    fixture.edit("c.txt", "c 2");
    fixture.p4("c.txt").reopen(undescribed);
    PerforceFixture second = fixture.secondClient();
    second.edit("d.txt", "d 2");
    // This client does not sync, so d.txt is incoming and still reports revision 1, the one it
    // has.
    second.defaultChangelist().submit("Second", new IP4File[] {second.p4("d.txt")});

    ITCSyncInfo a = syncInfo(fixture.file("a.txt"));
    assertEquals(SyncInfo.OUTGOING | SyncInfo.CHANGE, kind(fixture.file("a.txt")));
    assertEquals("1", a.getRevision());
    assertEquals("<Default>", a.getChangelist());
    assertEquals("localhost:1666" + fixture.myDepot + "/a.txt", a.getRemoteID());
    assertEquals(new Date(fixture.p4("a.txt").getHeadTime()), a.getRevisionDate(myMonitor));
    assertEquals("Fix b", syncInfo(fixture.file("b.txt")).getChangelist());
    // A changelist without a description is labelled by its id, as in "Change 5".
    assertEquals("Change " + undescribed.getId(), syncInfo(fixture.file("c.txt")).getChangelist());
    assertEquals(SyncInfo.INCOMING | SyncInfo.CHANGE, kind(fixture.file("d.txt")));
    assertEquals("1", syncInfo(fixture.file("d.txt")).getRevision());
    // Only files have sync info; the project gives null.
    assertNull(mySubscriber.getSyncInfo(fixture.myProject));
  }

  @Test
  public void supervisesOnlyPlainResourcesUnderConnectedRoots() throws Exception {
    PerforceFixture fixture = new PerforceFixture("plain.txt", "derived.txt", "private.txt", "ignored.tmp");
    fixture.file("derived.txt").setDerived(true, null);
    fixture.file("private.txt").setTeamPrivateMember(true);
    // Changes the workspace-wide ignore patterns, which stay set after this test.
    Team.setAllIgnores(new String[] {"*.tmp"}, new boolean[] {true});
    IFolder linked = fixture.myProject.getFolder("linked");
    // The linked folder points at the folder of another client's project.
    linked.createLink(fixture.secondClient().myProject.getLocation(), IResource.NONE, null);

    assertTrue(mySubscriber.isSupervised(fixture.file("plain.txt")));
    assertFalse(mySubscriber.isSupervised(fixture.file("derived.txt")));
    assertFalse(mySubscriber.isSupervised(fixture.file("private.txt")));
    assertFalse(mySubscriber.isSupervised(fixture.file("ignored.tmp")));
    assertFalse(mySubscriber.isSupervised(linked));
    assertNull(mySubscriber.getSyncInfo(fixture.file("derived.txt")));
    IFile outside = fixture.myProject.getWorkspace().getRoot().getProject("unconnected").getFile("x.txt");
    assertFalse(mySubscriber.isSupervised(outside));

    // members mirrors the project's own member list, which includes the unsupervised linked
    // folder, so it does not filter by isSupervised.
    assertEquals(new HashSet<IResource>(Arrays.asList(fixture.myProject.members())), new HashSet<IResource>(Arrays.asList(mySubscriber.members(fixture.myProject))));
    // A linked folder lists no members, though its target holds the other client's synced files.
    assertEquals(0, mySubscriber.members(linked).length);
    assertTrue(Arrays.asList(mySubscriber.roots()).contains(fixture.myProject));
  }

  @Test
  public void outgoingChangesKeepDeletionsUntilTheyAreBackInSync() throws Exception {
    PerforceFixture fixture = new PerforceFixture("edited.txt", "deleted.txt", "incoming.txt");
    fixture.edit("edited.txt", "edited 2");
    fixture.p4("deleted.txt").delete();
    PerforceFixture second = fixture.secondClient();
    second.edit("incoming.txt", "incoming 2");
    second.defaultChangelist().submit("Second", new IP4File[] {second.p4("incoming.txt")});
    final List<IResource> events = new ArrayList<IResource>();
    mySubscriber.addListener(deltas -> {
      for (ISubscriberChangeEvent delta : deltas) {
        events.add(delta.getResource());
      }
    });

    // deleted.txt is gone from disk after delete, yet it still reports an outgoing deletion.
    assertEquals(SyncInfo.OUTGOING | SyncInfo.DELETION, kind(fixture.file("deleted.txt")));
    SyncInfoSet set = new SyncInfoSet();
    mySubscriber.collectOutOfSync(new IResource[] {fixture.myProject}, IResource.DEPTH_INFINITE, set, myMonitor);
    // Only outgoing changes are collected here: the incoming change to incoming.txt is absent.
    assertEquals(new HashSet<IResource>(Arrays.asList(fixture.file("edited.txt"), fixture.file("deleted.txt"))), new HashSet<IResource>(Arrays.asList(set.getResources())));

    fixture.defaultChangelist().submit("Delete", new IP4File[] {fixture.p4("deleted.txt")});
    // Submitting the deletion fires a change event for deleted.txt through the listener registered
    // above.
    assertTrue(events.contains(fixture.file("deleted.txt")));
    set = new SyncInfoSet();
    mySubscriber.collectOutOfSync(new IResource[] {fixture.myProject}, IResource.DEPTH_INFINITE, set, myMonitor);
    // With the deletion submitted, only edited.txt remains out of sync.
    assertEquals(Arrays.asList(fixture.file("edited.txt")), Arrays.asList(set.getResources()));
  }

  @Test
  public void resourceUriIsTheRemoteIdOfTheDepotFile() throws Exception {
    PerforceFixture fixture = new PerforceFixture("known.txt");
    IFile unknown = fixture.file("unknown.txt");
    // unknown.txt exists only locally and was never added.
    unknown.create(new ByteArrayInputStream(new byte[0]), true, null);

    assertEquals("localhost:1666" + fixture.myDepot + "/known.txt", mySubscriber.getResourceURI(fixture.file("known.txt"), myMonitor));
    // Its URI is built the same way, although the depot has no revision of it.
    assertEquals("localhost:1666" + fixture.myDepot + "/unknown.txt", mySubscriber.getResourceURI(unknown, myMonitor));
    assertNull(mySubscriber.getResourceURI(fixture.myProject, myMonitor));
  }

  @Test
  public void revertPutsTheHaveRevisionBack() throws Exception {
    PerforceFixture fixture = new PerforceFixture("a.txt");
    PerforceFixture second = fixture.secondClient();
    second.edit("a.txt", "a 2");
    // This client never syncs the second client's revision 2, so it keeps revision 1.
    second.defaultChangelist().submit("Second", new IP4File[] {second.p4("a.txt")});
    fixture.edit("a.txt", "changed");
    mySubscriber.revert(Collections.<IResource>singletonList(fixture.file("a.txt")), myMonitor);
    // Revert restores the content of the have revision, not the head's.
    assertEquals("a.txt 1", fixture.local("a.txt"));
  }
}
