/*
 * Keeps the running core bundle's plug-in instance in a static field from start to stop, so other
 * classes reach its bundle and log; getDefault returns null outside that span.
 */
package jetbrains.teamcity;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in's core bundle.
 */
public class Activator extends Plugin {

  public static final String PLUGIN_ID = "jetbrains.teamcity.core"; //$NON-NLS-1$

  private static Activator ourPlugin;

  public static Activator getDefault() {
    return ourPlugin;
  }

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    ourPlugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    ourPlugin = null;
    super.stop(context);
  }
}
