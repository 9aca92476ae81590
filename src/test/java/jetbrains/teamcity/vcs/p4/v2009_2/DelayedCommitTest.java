/*
 * Checks doDelayedCommit of the Perforce subscriber. A session written from the sync infos of
 * chosen files is later submitted with the content and comment it recorded, while edits made after
 * the session stay opened locally. Sessions whose files no longer match what was recorded are
 * refused. session gathers one ITCSyncInfo per name and writes them to a new temp file with the
 * comment "Tested". assertRefused expects a ValidationException with a non-OK status and an
 * unchanged head revision.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import static org.junit.Assert.*;

import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jetbrains.teamcity.core.remote.RemoteRunSessionData;
import jetbrains.teamcity.launch.EquinoxRunner;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceWorkspaceSubscriber;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EquinoxRunner.class)
public class DelayedCommitTest {

  private P42009_2RemoterunProvider myProvider;
  private PerforceWorkspaceSubscriber mySubscriber;

  @Before
  public void setUp() {
    myProvider = new P42009_2RemoterunProvider();
    mySubscriber = myProvider.getSubscriber();
  }

  @After
  public void tearDown() {
    myProvider.dispose();
  }

  private RemoteRunSessionData session(PerforceFixture fixture, String... names) throws Exception {
    List<ITCSyncInfo> infos = new ArrayList<ITCSyncInfo>();
    for (String name : names) {
      infos.add((ITCSyncInfo) mySubscriber.getSyncInfo(fixture.file(name)));
    }
    return RemoteRunSessionData.write(File.createTempFile("session", ".bin"), "Tested", infos);
  }

  private void assertRefused(PerforceFixture fixture, RemoteRunSessionData session, String name) throws Exception {
    // The head revision is read first so the final check proves the refused commit submitted
    // nothing.
    int head = fixture.p4(name).getHeadRevision();
    try {
      mySubscriber.doDelayedCommit(session, new NullProgressMonitor());
      fail("committed " + name);
    } catch (ITCCommitter.ValidationException e) {
      assertFalse(e.getStatus().isOK());
    }
    assertEquals(head, fixture.p4(name).getHeadRevision());
  }

  @Test
  public void commitsTheTestedContentAndKeepsLaterEdits() throws Exception {
    PerforceFixture fixture = new PerforceFixture("a.txt", "b.txt");
    fixture.edit("a.txt", "a tested");
    fixture.edit("b.txt", "b tested");
    IP4PendingChangelist changelist = fixture.myConnection.createPendingChangelist("Fix b");
    fixture.p4("b.txt").reopen(changelist);
    RemoteRunSessionData session = session(fixture, "a.txt", "b.txt");
    fixture.edit("a.txt", "a later");
    // Dates the later edit one second after the session file, so it counts as newer even where
    // file times are only kept to the second.
    fixture.file("a.txt").getLocation().toFile().setLastModified(session.getFile().lastModified() + 1000);

    mySubscriber.doDelayedCommit(session, new NullProgressMonitor());
    // The fixture submitted revision 1, so each file reaches revision 2 holding what was tested,
    // e.g. "a tested" rather than "a later".
    for (String name : new String[] {"a.txt", "b.txt"}) {
      assertEquals(2, fixture.p4(name).getHeadRevision());
      assertEquals(name.charAt(0) + " tested", fixture.head(name));
      assertEquals("Tested", fixture.p4(name).getHeadDescription());
    }
    assertEquals("a later", fixture.local("a.txt"));
    assertTrue(fixture.p4("a.txt").isOpened());
    // b.txt had no later edit, so it is closed once submitted.
    assertFalse(fixture.p4("b.txt").isOpened());
  }

  @Test
  public void refusesSessionsThatCannotBeCommittedAsTested() throws Exception {
    PerforceFixture fixture = new PerforceFixture("old.txt", "closed.txt", "gone.txt", "shelved.txt");
    // Recorded before any edit. After the second client submits revision 2 and this client syncs
    // and edits, the session no longer matches the file.
    RemoteRunSessionData old = session(fixture, "old.txt");
    PerforceFixture second = fixture.secondClient();
    second.edit("old.txt", "old 2");
    second.defaultChangelist().submit("Second", new IP4File[] {second.p4("old.txt")});
    fixture.myConnection.sync();
    fixture.edit("old.txt", "old 3");
    assertRefused(fixture, old, "old.txt");

    // closed.txt was never opened, so its session has nothing to commit.
    assertRefused(fixture, session(fixture, "closed.txt"), "closed.txt");

    fixture.edit("shelved.txt", "shelved 2");
    IP4PendingChangelist changelist = fixture.myConnection.createPendingChangelist("Shelved");
    fixture.p4("shelved.txt").reopen(changelist);
    changelist.shelve();
    assertRefused(fixture, session(fixture, "shelved.txt"), "shelved.txt");

    fixture.edit("gone.txt", "gone 2");
    RemoteRunSessionData gone = session(fixture, "gone.txt");
    // The project leaves the workspace while its files stay on disk, so the recorded resource no
    // longer exists.
    fixture.myProject.delete(IResource.NEVER_DELETE_PROJECT_CONTENT, null);
    assertRefused(fixture, gone, "gone.txt");
  }
}
