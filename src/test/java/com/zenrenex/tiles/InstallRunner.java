package com.zenrenex.tiles;

import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.Filterable;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: runs each test of a class under Robolectric in a process of its own, so that each
 * test is a fresh install on a device of its own. The app keeps state in statics (its database
 * helpers, its worker queues), which a process start clears and a shared test JVM would not.
 * {@link #install} runs a test of another class as a second install beside the running one.
 */
public class InstallRunner extends Runner implements Filterable {
  private static final String CHILD = "tiles.install";
  private static final String FAILED = "Install failure: ";

  private final RobolectricTestRunner mInner;

  public InstallRunner(Class<?> cls) throws InitializationError {
    mInner = new RobolectricTestRunner(cls);
  }

  @Override
  public Description getDescription() {
    return mInner.getDescription();
  }

  @Override
  public void filter(Filter filter) throws NoTestsRemainException {
    mInner.filter(filter);
  }

  @Override
  public void run(RunNotifier notifier) {
    if (System.getProperty(CHILD) != null) {
      mInner.run(notifier);
      return;
    }
    for (Description d : getDescription().getChildren()) {
      notifier.fireTestStarted(d);
      try {
        install(d.getTestClass(), d.getMethodName());
      } catch (Throwable t) {
        notifier.fireTestFailure(new Failure(d, t));
      }
      notifier.fireTestFinished(d);
    }
  }

  /**
   * Runs the test method of the class in a new process (a new install), with the given system
   * properties beside this JVM's tiles.* and robolectric.* ones; fails if the test fails.
   */
  public static void install(Class<?> cls, String method, String... props) throws Exception {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
    cmd.add("-D" + CHILD + "=1");
    cmd.add("-Djava.library.path=" + System.getProperty("java.library.path"));
    for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
      String k = e.getKey().toString();
      if ((k.startsWith("tiles.") || k.startsWith("robolectric.")) && !k.equals(CHILD)) {
        cmd.add("-D" + k + "=" + e.getValue());
      }
    }
    for (String p : props) {
      cmd.add("-D" + p);
    }
    cmd.add(InstallRunner.class.getName());
    cmd.add(cls.getName());
    cmd.add(method);
    File log = File.createTempFile(cls.getSimpleName() + "." + method + ".", ".log");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    if (p.waitFor() != 0) {
      // the failure that the new process printed last, its exception lines and the app's frames
      String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
      int at = out.lastIndexOf(FAILED);
      StringBuilder why = new StringBuilder();
      for (String line : (at < 0 ? "" : out.substring(at)).split("\n")) {
        if (!line.startsWith("\tat ") || line.contains("com.zenrenex")) {
          why.append('\n').append(line);
        }
      }
      throw new AssertionError(cls.getSimpleName() + "." + method + " failed in its install ("
          + log + ")" + why);
    }
    log.delete();
  }

  /** In the new process: runs one test method; the exit code tells whether it passed. */
  public static void main(String[] args) throws Exception {
    Result r = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
    for (Failure f : r.getFailures()) {
      System.out.println(FAILED + f.getTestHeader() + ": " + f.getTrace());
    }
    System.exit(r.wasSuccessful() && r.getRunCount() > 0 ? 0 : 1);
  }
}
