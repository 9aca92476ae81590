package jetbrains.teamcity.core.remote;

import java.io.File;
import java.util.Collection;

import org.eclipse.core.resources.IResource;

/**
 * What a remote run sent: each file by its canonical local path, with the revision and content it
 * had, and the commit comment.
 */
public interface IRemoteRunSessionData {

  Collection<String> getPaths();

  String[] toPaths();

  /**
   * The workspace file at the path, or null.
   */
  IResource getResource(String path);

  String getComment();

  /**
   * The file the session is stored in; its time is the time of the session.
   */
  File getFile();

  /**
   * The revision the file at the canonical local path had, or null when it was not sent.
   */
  String getVersion(String canonicalLocalPath);

  /**
   * The content the file at the path had, or null when it was deleted.
   */
  byte[] getContent(String path);
}
