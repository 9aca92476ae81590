/*
 * Static helpers that build statuses carrying the core plug-in id, and that change the read-only
 * attribute of workspace resources.
 */
package jetbrains.teamcity.core;

import java.util.Collection;

import jetbrains.teamcity.Activator;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class Util {

  public static Version getBundleVersion(Bundle bundle) {
    return bundle.getVersion();
  }

  public static IStatus createStatus(int severity, String message) {
    return new Status(severity, Activator.PLUGIN_ID, message);
  }

  public static IStatus createStatus(Throwable e) {
    return createStatus(IStatus.ERROR, e);
  }

  public static IStatus createStatus(int severity, Throwable e) {
    // A throwable with no message, such as a bare NullPointerException, uses its toString, e.g.
    // "java.lang.NullPointerException", as the status message.
    return new Status(severity, Activator.PLUGIN_ID, e.getMessage() == null ? e.toString() : e.getMessage(), e);
  }

  /**
   * Sets the read-only attribute of each resource that has attributes. A failure is logged and the
   * remaining resources are still set.
   */
  public static void setReadonly(Collection<IResource> resources, boolean readonly, IProgressMonitor monitor) {
    for (IResource resource : resources) {
      ResourceAttributes attributes = resource.getResourceAttributes();
      // Resources without attributes, for example ones that do not exist, are skipped. So are
      // resources already in the wanted state, so no write is made for them.
      if (attributes != null && attributes.isReadOnly() != readonly) {
        attributes.setReadOnly(readonly);
        try {
          resource.setResourceAttributes(attributes);
        } catch (CoreException e) {
          Activator.getDefault().getLog().log(e.getStatus());
        }
      }
    }
  }
}
