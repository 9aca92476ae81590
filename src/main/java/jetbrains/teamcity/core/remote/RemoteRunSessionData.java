/*
 * Stores a remote run's comment and sent files in a binary session file, and reads that file back
 * into ordered maps keyed by canonical local path. write serialises the sync infos, then returns
 * an instance parsed from that same file, so callers see exactly what was stored. Deleted files
 * round-trip as null content.
 */
package jetbrains.teamcity.core.remote;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * A remote run's session as stored in its session file: the comment, then each file's canonical
 * local path, revision and content (a length of -1 for a deleted file).
 */
public class RemoteRunSessionData implements IRemoteRunSessionData {

  private final File myFile;
  private final String myComment;
  private final Map<String, String> myVersions = new LinkedHashMap<String, String>();
  private final Map<String, byte[]> myContents = new LinkedHashMap<String, byte[]>();

  /**
   * Writes the session of the files that the sync infos describe, each with its revision and its
   * content at this moment.
   */
  public static RemoteRunSessionData write(File file, String comment, Collection<? extends ITCSyncInfo> files) throws IOException {
    // An existing file at this path is overwritten.
    try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file.toPath()))) {
      out.writeUTF(comment);
      // The entry count comes before the entries, and the constructor loops on it.
      out.writeInt(files.size());
      for (ITCSyncInfo info : files) {
        // Canonical paths are the keys that getVersion is looked up by.
        File local = new File(info.getLocalURI()).getCanonicalFile();
        out.writeUTF(local.getPath());
        out.writeUTF(info.getRevision());
        if (local.exists()) {
          byte[] content = Files.readAllBytes(local.toPath());
          out.writeInt(content.length);
          out.write(content);
        } else {
          // -1 marks a file missing at write time. The reader turns it into null content, which
          // LocalPatcher treats as a delete.
          out.writeInt(-1);
        }
      }
    }
    return new RemoteRunSessionData(file);
  }

  public RemoteRunSessionData(File file) throws IOException {
    myFile = file;
    try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
      myComment = in.readUTF();
      for (int count = in.readInt(); count > 0; count--) {
        String path = in.readUTF();
        // A repeated path keeps its first position but takes the last revision and content read.
        myVersions.put(path, in.readUTF());
        int length = in.readInt();
        byte[] content = null;
        if (length >= 0) {
          content = new byte[length];
          // readFully throws EOFException when the file ends before length bytes.
          in.readFully(content);
        }
        myContents.put(path, content);
      }
    }
  }

  public Collection<String> getPaths() {
    return myVersions.keySet();
  }

  public String[] toPaths() {
    return myVersions.keySet().toArray(new String[myVersions.size()]);
  }

  public IResource getResource(String path) {
    // Returns null when the path lies outside the workspace's projects.
    return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(path));
  }

  public String getComment() {
    return myComment;
  }

  public File getFile() {
    return myFile;
  }

  public String getVersion(String canonicalLocalPath) {
    return myVersions.get(canonicalLocalPath);
  }

  public byte[] getContent(String path) {
    return myContents.get(path);
  }
}
