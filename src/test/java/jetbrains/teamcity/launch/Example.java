/*
 * Drives the Perforce remote-run support end to end and prints each result. It builds a depot with
 * pending edits, a delete, a separate changelist and an incoming change from a second client. It
 * then reads sync infos and out-of-sync resources, lists the change sets after shelving, writes a
 * session of the default set, commits it after a later local edit, and reverts. Each step depends
 * on the depot and workspace state the earlier ones left.
 */
package jetbrains.teamcity.launch;

import com.perforce.team.core.PerforceProviderPlugin;
import com.perforce.team.core.p4java.IP4Connection;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.P4Workspace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jetbrains.teamcity.SharedImages;
import jetbrains.teamcity.core.remote.RemoteRunSessionData;
import jetbrains.teamcity.vcs.ITCSyncInfo;
import jetbrains.teamcity.vcs.p4.v2008_2.P4RemoterunProvider;
import jetbrains.teamcity.vcs.p4.v2008_2.PerforceWorkspaceSubscriber;
import jetbrains.teamcity.vcs.p4.v2009_2.P42009_2RemoterunProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ChangeSet;
import org.eclipse.team.internal.core.subscribers.SubscriberChangeSetManager;

/**
 * The host's part: creates the Perforce providers and uses the active one as the remote-run core
 * does, against the Perforce stand-in. The server address is the system property p4.port.
 */
public class Example implements Runnable {

  private final NullProgressMonitor myMonitor = new NullProgressMonitor();

  public void run() {
    try {
      start();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void start() throws Exception {
    String address = System.getProperty("p4.port"); //$NON-NLS-1$
    P42009_2RemoterunProvider provider = new P42009_2RemoterunProvider();
    // Both provider generations are created so the output shows which one is active; the older one
    // is disposed at once, and only the newer one is used.
    P4RemoterunProvider older = new P4RemoterunProvider();
    System.out.println("Perforce plug-in version: " + PerforceProviderPlugin.getPlugin().getBundle().getVersion());
    System.out.println("P42009_2RemoterunProvider active: " + provider.isActive());
    System.out.println("P4RemoterunProvider active: " + older.isActive());
    older.dispose();

    IProject project = createProject("app");
    IP4Connection client = P4Workspace.getWorkspace().connect(address, "//depot/app", project);
    IFile[] files = new IFile[4];
    // Each file starts as "first 0" to "first 3" and is opened for add before the first submit.
    for (int i = 0; i < files.length; i++) {
      files[i] = project.getFile("file" + i + ".txt");
      files[i].create(new ByteArrayInputStream(("first " + i).getBytes(StandardCharsets.UTF_8)), true, null);
      p4(files[i]).add();
    }
    // The first cached pending changelist holds the four adds.
    client.getCachedPendingChangelists()[0].submit("Initial files", p4Files(files));
    edit(files[0], "edited 0");
    edit(files[1], "edited 1");
    p4(files[2]).delete();
    IP4PendingChangelist fix = client.createPendingChangelist("Fix file 1");
    // After this, file0 is open for edit, file1 is edited and moved to "Fix file 1", file2 is open
    // for delete, and file3 is not opened.
    p4(files[1]).reopen(fix);

    IProject other = createProject("app-second-client");
    IP4Connection secondClient = P4Workspace.getWorkspace().connect(address, "//depot/app", other);
    secondClient.sync();
    IFile otherFile = other.getFile(files[3].getName());
    edit(otherFile, "changed by the second client");
    // The second client's submit moves the depot head of file3 past the first client's have
    // revision, which gives an incoming change.
    secondClient.getCachedPendingChangelists()[0].submit("Change from the second client", p4Files(otherFile));

    PerforceWorkspaceSubscriber subscriber = provider.getSubscriber();
    for (IFile file : files) {
      ITCSyncInfo info = (ITCSyncInfo) subscriber.getSyncInfo(file);
      // The printed revision is the have revision, and the changelist is the label that the sync
      // info derives.
      System.out.println(String.format("%s: %s revision=%s changelist=%s id=%s uri=%s", file.getName(), SyncInfo.kindToString(((SyncInfo) info).getKind()), info.getRevision(),
          info.getChangelist(), info.getRemoteID(), subscriber.getResourceURI(file, myMonitor)));
    }
    SyncInfoSet outOfSync = new SyncInfoSet();
    subscriber.collectOutOfSync(subscriber.roots(), IResource.DEPTH_INFINITE, outOfSync, myMonitor);
    System.out.println("Out of sync: " + Arrays.toString(outOfSync.getResources()));

    SubscriberChangeSetManager host = new SubscriberChangeSetManager(subscriber);
    // The host manager exists only to own the default set that the provider's manager is built
    // around.
    ActiveChangeSet defaultSet = new ActiveChangeSet(host, "Default changes");
    SubscriberChangeSetManager manager = (SubscriberChangeSetManager) provider.createChangeSetManager(defaultSet);
    fix.shelve();
    subscriber.refresh(subscriber.roots(), IResource.DEPTH_INFINITE, myMonitor);
    // Shelving changes the depot state, so the subscriber is refreshed and the manager waited on
    // before its sets are listed.
    manager.waitUntilDone(myMonitor);
    // Comparing icons by identity works because SharedImages hands out one cached image per path.
    Image shelvedIcon = SharedImages.getImageByPath("icons/obj16/p4_change_shelved.gif");
    for (ChangeSet set : manager.getSets()) {
      Image icon = Platform.getAdapterManager().getAdapter(set, Image.class);
      System.out.println(String.format("Change set \"%s\" (%s, icon %s): %s", set.getName(), set.getComment(), icon == null ? "none" : icon == shelvedIcon ? "shelved" : "plain",
          Arrays.toString(set.getResources())));
    }

    // The default set's resources are what the remote run sends.
    IResource[] sentResources = defaultSet.getResources();
    List<ITCSyncInfo> sent = new ArrayList<ITCSyncInfo>();
    for (IResource resource : sentResources) {
      sent.add((ITCSyncInfo) subscriber.getSyncInfo(resource));
    }
    File sessionFile = File.createTempFile("session", ".bin", new File("target")); //$NON-NLS-1$ //$NON-NLS-2$
    RemoteRunSessionData session = RemoteRunSessionData.write(sessionFile, "Tested in a remote run", sent);
    // The pause puts the following edit after the session file's time.
    Thread.sleep(50);
    // file0 changes after the session was written, so its local content no longer matches what the
    // session recorded for the commit.
    files[0].setContents(new ByteArrayInputStream("edited 0 after the remote run".getBytes(StandardCharsets.UTF_8)), true, false, null);
    subscriber.doDelayedCommit(session, myMonitor);
    for (IResource resource : sentResources) {
      IP4File p4file = p4((IFile) resource);
      System.out.println(String.format("Committed %s#%d (%s, \"%s\"): %s", p4file.getRemotePath(), p4file.getHeadRevision(), p4file.getHeadAction(), p4file.getHeadDescription(),
          read(p4file.getRemoteContents(p4file.getHeadRevision()))));
    }
    // Shows what file0 holds locally after the commit, and whether it is still opened.
    System.out.println(String.format("%s locally: %s, opened: %s", files[0].getName(), read(Files.newInputStream(files[0].getLocation().toFile().toPath())), p4(files[0]).isOpened()));

    subscriber.revert(Arrays.<IResource>asList(files[0]), myMonitor);
    System.out.println(String.format("%s after revert: %s", files[0].getName(), read(files[0].getContents())));

    provider.dispose();
    host.dispose();
  }

  /**
   * create fails if the project already exists, which the fresh workspace of each boot avoids.
   */
  private static IProject createProject(String name) throws Exception {
    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    project.create(null);
    project.open(null);
    return project;
  }

  private static IP4File p4(IFile file) {
    return (IP4File) P4Workspace.getWorkspace().getResource(file);
  }

  private static IP4File[] p4Files(IFile... files) {
    IP4File[] p4files = new IP4File[files.length];
    for (int i = 0; i < files.length; i++) {
      p4files[i] = p4(files[i]);
    }
    return p4files;
  }

  private static void edit(IFile file, String content) throws Exception {
    // The file is opened for edit before its content changes; the write forces past an out-of-sync
    // state and keeps no local history.
    p4(file).edit();
    file.setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, false, null);
  }

  private static String read(InputStream stream) throws IOException {
    // Closes the given stream and decodes all of its bytes as UTF-8.
    try (InputStream in = stream) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
