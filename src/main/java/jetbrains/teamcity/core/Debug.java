/*
 * Writes trace lines to standard output, each tagged with its debug option, and only when the
 * platform reports that option on. getInstance returns one shared instance, and the markers it
 * makes report elapsed milliseconds through the same option.
 */
package jetbrains.teamcity.core;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.Platform;

/**
 * Trace output of the plug-in, written only for the debug options that are on.
 */
public class Debug {

  public static final String DEBUG_VCS = "jetbrains.teamcity.core/debug/vcs"; //$NON-NLS-1$
  public static final String DEBUG_VCS_DETAIL = "jetbrains.teamcity.core/debug/vcs/detail"; //$NON-NLS-1$
  public static final String PERFORMANCE_VCS = "jetbrains.teamcity.core/perf/vcs"; //$NON-NLS-1$

  private static final Debug ourInstance = new Debug();

  /**
   * Reports the time passed since it was made.
   */
  public class TimestampMarker {

    private final String myOption;
    private final String myName;
    private final long myStart = System.currentTimeMillis();

    TimestampMarker(String option, String name) {
      myOption = option;
      myName = name;
    }

    /**
     * The child starts its own clock now, so it times from its own creation, not from the
     * parent's.
     */
    public TimestampMarker createChild() {
      return new TimestampMarker(myOption, myName);
    }

    public void report(String text) {
      // For example, a marker named "sync" that reports "refresh" 250 ms after creation prints
      // "[option] sync: refresh in 250 ms".
      log(myOption, String.format("%s: %s in %d ms", myName, text, System.currentTimeMillis() - myStart)); //$NON-NLS-1$
    }
  }

  public static Debug getInstance() {
    return ourInstance;
  }

  private boolean isEnabled(String option) {
    return Platform.getDebugBoolean(option);
  }

  public void log(String option, String message) {
    if (isEnabled(option)) {
      System.out.println(String.format("[%s] %s", option, message)); //$NON-NLS-1$
    }
  }

  public void log(String option, Throwable e) {
    // The stack trace is formatted only when the option is on.
    if (isEnabled(option)) {
      StringWriter trace = new StringWriter();
      e.printStackTrace(new PrintWriter(trace));
      log(option, trace.toString());
    }
  }

  public TimestampMarker createMarker(String option, String name) {
    return new TimestampMarker(option, name);
  }
}
