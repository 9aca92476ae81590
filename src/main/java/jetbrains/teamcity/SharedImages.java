package jetbrains.teamcity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jetbrains.teamcity.core.Util;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Images of the plug-in's own icon files, each made once and shared.
 */
public class SharedImages {

  private static final Map<String, Image> ourImages = new HashMap<String, Image>();

  /**
   * Returns null when the bundle has no file at the path.
   */
  public static synchronized Image getImageByPath(String path) {
    Image image = ourImages.get(path);
    if (image == null) {
      URL url = FileLocator.find(Activator.getDefault().getBundle(), new Path(path), null);
      if (url == null) {
        return null;
      }
      try (InputStream stream = url.openStream()) {
        image = new Image(Display.getDefault(), stream);
      } catch (IOException e) {
        Activator.getDefault().getLog().log(Util.createStatus(e));
        return null;
      }
      ourImages.put(path, image);
    }
    return image;
  }
}
