// Stand-in for the Perforce plug-in's activator: its bundle version and its ignore rule.
package com.perforce.team.core;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.team.core.Team;
import org.osgi.framework.BundleContext;

public class PerforceProviderPlugin extends Plugin {

  private static PerforceProviderPlugin ourPlugin;

  public static PerforceProviderPlugin getPlugin() {
    return ourPlugin;
  }

  /**
   * A resource is ignored by the Team ignore patterns and derived flag of Eclipse.
   */
  public static boolean isIgnoredHint(IResource resource) {
    return Team.isIgnoredHint(resource);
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
