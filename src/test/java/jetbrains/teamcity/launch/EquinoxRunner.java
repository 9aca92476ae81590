/*
 * A JUnit runner that boots the shared framework and delegates describing, running and filtering
 * to a standard JUnit 4 runner, built on the bundle's copy of the test class.
 */
package jetbrains.teamcity.launch;

import org.junit.runner.Description;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class as loaded by the plug-in's bundle inside the Equinox runtime.
 */
public class EquinoxRunner extends Runner implements Filterable {

  private final BlockJUnit4ClassRunner myDelegate;

  public EquinoxRunner(Class<?> testClass) throws Exception {
    // The class that JUnit named is reloaded by name through the core bundle, so the tests run
    // against the plug-in's classes inside the framework.
    myDelegate = new BlockJUnit4ClassRunner(EquinoxLauncher.boot().loadClass(testClass.getName()));
  }

  @Override
  public Description getDescription() {
    return myDelegate.getDescription();
  }

  @Override
  public void run(RunNotifier notifier) {
    myDelegate.run(notifier);
  }

  public void filter(Filter filter) throws NoTestsRemainException {
    myDelegate.filter(filter);
  }
}
