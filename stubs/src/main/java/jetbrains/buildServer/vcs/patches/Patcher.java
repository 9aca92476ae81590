// Stand-in for the maker's patch library: the interface this project calls.
package jetbrains.buildServer.vcs.patches;

import java.io.IOException;

/**
 * Writes a patch into the files it covers.
 */
public interface Patcher {

  void applyPatch() throws IOException;
}
