/*
 * Builds Perforce clients for the tests: each fixture creates and opens a new workspace project
 * and connects it to ADDRESS on a depot folder. The public constructor also creates, adds and
 * submits the named files. secondClient connects one more project to the same depot folder and
 * syncs it, so one client can submit while the other sees incoming changes.
 */
package jetbrains.teamcity.vcs.p4.v2009_2;

import com.perforce.team.core.p4java.IP4Connection;
import com.perforce.team.core.p4java.IP4File;
import com.perforce.team.core.p4java.IP4PendingChangelist;
import com.perforce.team.core.p4java.P4Workspace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * A new project connected as a client of the stand-in server, with its files submitted as
 * revision 1 (content "NAME 1").
 */
class PerforceFixture {

  static final String ADDRESS = "localhost:1666"; //$NON-NLS-1$

  /**
   * Shared by every fixture in the JVM, so each one gets distinct project and depot names.
   */
  private static int ourCount;

  final IProject myProject;
  final IP4Connection myConnection;
  final String myDepot;

  PerforceFixture(String... names) throws CoreException {
    // Reads ourCount + 1 before the private constructor increments it, so the numbers match. For
    // example, the first fixture gets //depot/d1 and project client1, its second client is client2
    // on //depot/d1, and the next fixture gets //depot/d3 and client3.
    this("//depot/d" + (ourCount + 1), names); //$NON-NLS-1$
    IP4File[] files = new IP4File[names.length];
    for (int i = 0; i < names.length; i++) {
      file(names[i]).create(new ByteArrayInputStream((names[i] + " 1").getBytes(StandardCharsets.UTF_8)), true, null); //$NON-NLS-1$
      files[i] = p4(names[i]);
      files[i].add();
    }
    defaultChangelist().submit("Initial", files); //$NON-NLS-1$
  }

  private PerforceFixture(String depot, String[] names) throws CoreException {
    myDepot = depot;
    myProject = ResourcesPlugin.getWorkspace().getRoot().getProject("client" + ++ourCount); //$NON-NLS-1$
    myProject.create(null);
    myProject.open(null);
    myConnection = P4Workspace.getWorkspace().connect(ADDRESS, depot, myProject);
  }

  PerforceFixture secondClient() throws CoreException {
    // The names are ignored here: this client creates no files and gets the submitted ones by
    // sync.
    PerforceFixture other = new PerforceFixture(myDepot, null);
    other.myConnection.sync();
    return other;
  }

  IFile file(String name) {
    return myProject.getFile(name);
  }

  IP4File p4(String name) {
    return (IP4File) P4Workspace.getWorkspace().getResource(file(name));
  }

  IP4PendingChangelist defaultChangelist() {
    // Relies on the connection listing its default changelist first.
    return myConnection.getCachedPendingChangelists()[0];
  }

  void edit(String name, String content) throws CoreException {
    p4(name).edit();
    file(name).setContents(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, false, null);
  }

  String local(String name) throws IOException {
    // Reads the file on disk directly rather than through the workspace.
    return new String(Files.readAllBytes(file(name).getLocation().toFile().toPath()), StandardCharsets.UTF_8);
  }

  String head(String name) throws IOException {
    IP4File file = p4(name);
    try (InputStream in = file.getRemoteContents(file.getHeadRevision())) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
