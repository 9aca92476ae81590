/*
 * Starts an OSGi framework found through ServiceLoader and installs each class-path entry that is,
 * or can be made, a bundle, plus the jar named by the stubs.jar property. It then resolves and
 * starts them and returns the started core bundle. Plain jars are wrapped into generated bundles
 * inside a fresh temporary area under target, which also holds framework storage and the
 * workspace. main runs a named Runnable from that bundle and then stops the framework; the test
 * runner uses the cached boot alone.
 */
package jetbrains.teamcity.launch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Boots Equinox with every bundle of the class path and the Perforce stand-in, the way the host
 * application runs the plug-in, and runs a Runnable class of the plug-in inside it.
 */
public final class EquinoxLauncher {

  private static final String MAIN_BUNDLE = "jetbrains.teamcity.core"; //$NON-NLS-1$
  /** Its manifest makes optional libraries mandatory, so it is wrapped like a plain jar. */
  private static final String WRAPPED_BUNDLE = "commons-jxpath"; //$NON-NLS-1$
  /**
   * The lazy group stops at the first hyphen followed by a digit, so "commons-jxpath-1.3.jar"
   * gives the name "commons-jxpath" and the version "1.3".
   */
  private static final Pattern JAR_NAME = Pattern.compile("(.+?)-(\\d[\\w.]*)\\.jar"); //$NON-NLS-1$

  private static Bundle ourMainBundle;

  private EquinoxLauncher() {
  }

  /**
   * The class named by the first argument is loaded through the core bundle, so it links against
   * the plug-in's class space rather than the launcher's.
   */
  public static void main(String[] args) throws Exception {
    Bundle bundle = boot();
    try {
      ((Runnable) bundle.loadClass(args[0]).getDeclaredConstructor().newInstance()).run();
    } finally {
      Framework framework = (Framework) bundle.getBundleContext().getBundle(Constants.SYSTEM_BUNDLE_LOCATION);
      framework.stop();
      framework.waitForStop(30000);
    }
    System.exit(0);
  }

  /**
   * Boots the framework once per JVM and returns the plug-in's bundle, started.
   */
  public static synchronized Bundle boot() throws Exception {
    if (ourMainBundle != null) {
      return ourMainBundle;
    }
    Path target = Paths.get("target"); //$NON-NLS-1$
    Files.createDirectories(target);
    Path area = Files.createTempDirectory(target.toAbsolutePath(), "equinox"); //$NON-NLS-1$
    Map<String, String> config = new HashMap<String, String>();
    config.put(Constants.FRAMEWORK_STORAGE, area.resolve("storage").toString()); //$NON-NLS-1$
    // The instance area is where the platform's workspace lives, so each boot gets an empty
    // workspace.
    config.put("osgi.instance.area", area.resolve("workspace").toUri().toString()); //$NON-NLS-1$ //$NON-NLS-2$
    // Boot delegation, below, goes to the application class loader instead of the boot loader.
    config.put(Constants.FRAMEWORK_BUNDLE_PARENT, Constants.FRAMEWORK_BUNDLE_PARENT_APP);
    // JUnit and Hamcrest classes therefore come from the class path, the same copies EquinoxRunner
    // uses, not from any bundle.
    config.put(Constants.FRAMEWORK_BOOTDELEGATION, "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*,junit.*"); //$NON-NLS-1$
    // The first framework implementation on the class path is used; if there is none,
    // NoSuchElementException is thrown.
    final Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    // Stops the framework at JVM exit, which covers callers of boot that never stop it themselves.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        framework.stop();
        framework.waitForStop(30000);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }));

    List<File> entries = new ArrayList<File>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) { //$NON-NLS-1$
      entries.add(new File(entry));
    }
    // The stubs.jar property must be set; without it, new File throws NullPointerException.
    entries.add(new File(System.getProperty("stubs.jar"))); //$NON-NLS-1$
    List<Bundle> bundles = new ArrayList<Bundle>();
    for (File entry : entries) {
      File bundleFile = toBundle(entry, area);
      if (bundleFile != null) {
        // The reference: prefix makes the framework use the file in place instead of copying it
        // into storage.
        bundles.add(framework.getBundleContext().installBundle("reference:" + bundleFile.toURI())); //$NON-NLS-1$
      }
    }
    framework.adapt(FrameworkWiring.class).resolveBundles(null);
    for (Bundle bundle : bundles) {
      if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
        try {
          // With the activation policy, lazily activated bundles stay STARTING until a class is
          // loaded from them, which the check below accepts.
          bundle.start(Bundle.START_ACTIVATION_POLICY);
        } catch (BundleException e) {
          // A failed start is reported but is not fatal; only the core bundle's state decides
          // success.
          System.err.println(e.getMessage());
        }
      }
      if (MAIN_BUNDLE.equals(bundle.getSymbolicName())) {
        ourMainBundle = bundle;
      }
    }
    if (ourMainBundle == null || (ourMainBundle.getState() & (Bundle.STARTING | Bundle.ACTIVE)) == 0) {
      List<String> unresolved = new ArrayList<String>();
      for (Bundle bundle : bundles) {
        if (bundle.getState() == Bundle.INSTALLED) {
          unresolved.add(bundle.getSymbolicName());
        }
      }
      throw new BundleException(MAIN_BUNDLE + " did not start; unresolved: " + unresolved); //$NON-NLS-1$
    }
    return ourMainBundle;
  }

  /**
   * The entry itself when it is a bundle, a generated bundle for a plain jar, null for the
   * framework and anything else.
   */
  private static File toBundle(File entry, Path area) throws IOException {
    if (entry.isDirectory()) {
      // A class-path directory, such as compiled output, counts as a bundle only when it has a
      // manifest file.
      return new File(entry, JarFile.MANIFEST_NAME).isFile() ? entry : null;
    }
    if (!entry.getName().endsWith(".jar")) { //$NON-NLS-1$
      return null;
    }
    try (JarFile jar = new JarFile(entry)) {
      Manifest manifest = jar.getManifest();
      String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
      // The part before any directive, as in "org.eclipse.osgi; singleton:=true", names the
      // framework jar, which already runs as the system bundle.
      if (name != null && "org.eclipse.osgi".equals(name.split(";")[0].trim())) { //$NON-NLS-1$ //$NON-NLS-2$
        return null;
      }
      // Jars with a symbolic name are installed as they are, except the wrapped one; jars without
      // a manifest or a symbolic name fall through to wrapping.
      if (name != null && !entry.getName().startsWith(WRAPPED_BUNDLE)) {
        return entry;
      }
      return wrap(jar, entry, area);
    }
  }

  private static File wrap(JarFile jar, File entry, Path area) throws IOException {
    Matcher matcher = JAR_NAME.matcher(entry.getName());
    if (!matcher.matches()) {
      return null;
    }
    String name = matcher.group(1).startsWith("batik-") ? "org.apache.batik." + matcher.group(1).substring(6) : matcher.group(1); //$NON-NLS-1$ //$NON-NLS-2$
    // Drops everything from the first character that is neither a digit nor a dot, or a trailing
    // dot. For example, "1.4_01" becomes "1.4", which prints as "1.4.0".
    String version = Version.parseVersion(matcher.group(2).replaceAll("[^0-9.].*|\\.$", "")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    TreeSet<String> packages = new TreeSet<String>();
    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
      String path = e.nextElement().getName();
      // Only classes inside a folder and outside META-INF give packages; the TreeSet keeps each
      // package once and in sorted order.
      if (path.endsWith(".class") && path.contains("/") && !path.startsWith("META-INF/")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // For example, "org/foo/Bar.class" with version 1.3.0 adds org.foo;version="1.3.0".
        packages.add(path.substring(0, path.lastIndexOf('/')).replace('/', '.') + ";version=\"" + version + "\""); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
    attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2"); //$NON-NLS-1$
    attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
    attributes.putValue(Constants.BUNDLE_VERSION, version);
    // The generated manifest imports nothing statically, so dynamic import lets the wrapped
    // classes load any exported package when it is first needed.
    attributes.putValue(Constants.DYNAMICIMPORT_PACKAGE, "*"); //$NON-NLS-1$
    if (!packages.isEmpty()) {
      attributes.putValue(Constants.EXPORT_PACKAGE, String.join(",", packages)); //$NON-NLS-1$
    }
    File wrapped = area.resolve(entry.getName()).toFile();
    try (OutputStream file = Files.newOutputStream(wrapped.toPath()); JarOutputStream out = new JarOutputStream(file, manifest)) {
      for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
        JarEntry jarEntry = e.nextElement();
        // META-INF entries, including the old manifest, are dropped; the JarOutputStream
        // constructor writes the new manifest.
        if (!jarEntry.getName().startsWith("META-INF/")) { //$NON-NLS-1$
          out.putNextEntry(new JarEntry(jarEntry.getName()));
          try (InputStream in = jar.getInputStream(jarEntry)) {
            in.transferTo(out);
          }
          out.closeEntry();
        }
      }
    }
    return wrapped;
  }
}
