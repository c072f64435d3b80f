package com.zenrenex.tiles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenex.tiles.server.TilesServer;
import com.zenrenex.tiles.sync.SchedulableSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The app's start, with Robolectric as its Android host: does what Android does when the app's
 * launcher icon is tapped, and no more. It starts the server replacement of stubs/server and points
 * the app at it (the tiles.server setting), launches the launcher activity that the manifest names,
 * and does the system's part for what the app hands to the system: it creates the content
 * provider, starts and binds ThreadsService, starts the activities that the app starts and hands
 * back their results, gives SurfaceViews their surfaces, turns the screen to the orientation that
 * the activity on top asks for (recreating it), runs Activity's managed dialogs (see
 * ManagedDialogs, named in robolectric.properties), and runs the scheduled sync job
 * of SchedulableSyncService and the alarms as they fall due. The native renderer stand-in comes
 * from java.library.path (target/native, set in the pom).
 *
 * <p>Run: {@code mvn -B test -Dtest=AppStart}. It prints the screen's texts and saves a picture of
 * the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  /** The server of this install's test; null in a second install, which uses the first's. */
  public static TilesServer server;

  private static final Deque<ActivityController<? extends Activity>> STACK = new ArrayDeque<>();

  /** The one ThreadsService of the process; its stopSelf leaves it to the process, as it idles. */
  private static ThreadsService threads;

  @Test
  public void tapLauncherIcon() throws Exception {
    Activity top = launch();
    System.out.println("Screen: " + top.getClass().getName());
    System.out.println(texts());
    System.out.println("Picture: " + picture("screen"));
  }

  /** Taps the launcher icon: returns the activity on top once the app has settled. */
  public static Activity launch() throws IOException {
    if (System.getProperty("tiles.log") != null) {
      org.robolectric.shadows.ShadowLog.stream = System.out;
    }
    // a second install (InstallRunner.install) is handed the first one's server by the setting
    if (server == null && System.getProperty(TilesServer.PROPERTY) == null) {
      server = TilesServer.start(0);
      System.setProperty(TilesServer.PROPERTY, server.root());
    }
    Application app = RuntimeEnvironment.getApplication();
    STACK.clear();
    showSurfaces();
    // the process starts: Android creates the manifest's content providers first
    try {
      for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
          PackageManager.GET_PROVIDERS).providers) {
        Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class))
            .create(p.authority);
      }
    } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    threads = Robolectric.buildService(ThreadsService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, ThreadsService.class),
        threads.onBind(new Intent(app, ThreadsService.class)));
    start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    return settle();
  }

  /** The activity on top. */
  public static Activity top() {
    return STACK.isEmpty() ? null : STACK.peek().get();
  }

  /**
   * Lets the app run until nothing more happens for a while: the main looper's messages, the work
   * of ThreadsService and of sync, the activities that the app starts or finishes, and alarms and
   * scheduled jobs that fall due within a few seconds (the clock moves on to them). Returns the
   * activity on top.
   */
  public static Activity settle() {
    long quietSince = System.currentTimeMillis();
    long end = quietSince + 60_000;
    while (System.currentTimeMillis() < end) {
      boolean busy = step();
      long now = System.currentTimeMillis();
      if (busy) {
        quietSince = now;
      } else if (now - quietSince > 700) {
        break;
      }
      sleep(20);
    }
    return top();
  }

  /** Settles until the condition holds; fails after 30 s. */
  public static Activity waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out; on screen: " + texts());
      }
      step();
      sleep(20);
    }
    return settle();
  }

  private static long lastStep = -1;

  /** One turn of the host: the device's clock keeps pace with the real one. */
  private static boolean step() {
    long now = System.currentTimeMillis();
    long passed = lastStep < 0 ? 0 : now - lastStep;
    lastStep = now;
    boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
    Intent started;
    while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      threads.onStartCommand(started, 0, 1);
      busy = true;
    }
    busy |= startedOrFinished();
    busy |= turnScreen();
    busy |= fireAlarms();
    busy |= runJobs(5_000);
    return busy;
  }

  /** Starts the activity that the intent names, over the one on top, as Android would. */
  public static Activity start(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName c = intent.resolveActivity(app.getPackageManager());
    if (c == null || !c.getPackageName().equals(app.getPackageName())) {
      return null;
    }
    // a single-top activity already on top is paused, gets the intent as a new one, and resumes
    if (!STACK.isEmpty() && STACK.peek().get().getComponentName().equals(c)
        && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
      STACK.peek().pause().newIntent(intent).resume();
      return top();
    }
    if (!STACK.isEmpty()) {
      STACK.peek().pause().stop();
    }
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
      intent.setComponent(c);
      ActivityController<? extends Activity> ac = Robolectric.buildActivity(cls, intent).setup();
      STACK.push(ac);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    return top();
  }

  /**
   * Turns the screen as a phone does: to the orientation that the activity on top asks for, and
   * upright when it asks for none. An activity on top of the other orientation then gets the
   * configuration change, which recreates it (the app's activities declare no configChanges).
   */
  private static boolean turnScreen() {
    if (STACK.isEmpty()) {
      return false;
    }
    int asked = top().getRequestedOrientation();
    int want = asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    int had = top().getResources().getConfiguration().orientation;
    if (RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation != want) {
      RuntimeEnvironment.setQualifiers(
          want == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
    }
    if (had == want) {
      return false;
    }
    STACK.peek().configurationChange().visible();
    // the system keeps what the activity asked for across its recreation
    top().setRequestedOrientation(asked);
    return true;
  }

  /** Presses back on the activity on top. */
  public static Activity back() {
    top().onBackPressed();
    return settle();
  }

  private static boolean startedOrFinished() {
    boolean busy = false;
    if (!STACK.isEmpty() && STACK.peek().get().isFinishing()) {
      ActivityController<? extends Activity> done = STACK.pop();
      ShadowActivity finished = shadowOf(done.get());
      done.pause().stop().destroy();
      if (!STACK.isEmpty()) {
        Activity caller = STACK.peek().get();
        ShadowActivity.IntentForResult asked = forResult(caller, done.get());
        if (asked != null) {
          shadowOf(caller).receiveResult(asked.intent, finished.getResultCode(),
              finished.getResultIntent());
        }
        STACK.peek().restart().resume();
      }
      busy = true;
    }
    for (ActivityController<? extends Activity> ac : new ArrayList<>(STACK)) {
      Intent next = shadowOf(ac.get()).peekNextStartedActivity();
      if (next != null && next.getComponent() != null
          && next.getComponent().getPackageName().equals(ac.get().getPackageName())) {
        shadowOf(ac.get()).getNextStartedActivity();
        start(next);
        return true;
      }
    }
    return busy;
  }

  private static final List<ShadowActivity.IntentForResult> ASKED = new ArrayList<>();

  private static ShadowActivity.IntentForResult forResult(Activity caller, Activity done) {
    ShadowActivity.IntentForResult r;
    while ((r = shadowOf(caller).getNextStartedActivityForResult()) != null) {
      ASKED.add(r);
    }
    for (ShadowActivity.IntentForResult a : ASKED) {
      if (a.intent.getComponent() != null
          && a.intent.getComponent().equals(done.getComponentName())) {
        ASKED.remove(a);
        return a;
      }
    }
    return null;
  }

  /** Fires the alarms that fall due within a second, moving the clock on to them. */
  private static boolean fireAlarms() {
    ShadowAlarmManager alarms = shadowOf(
        (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Application.ALARM_SERVICE));
    boolean busy = false;
    for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
      long wait = a.getTriggerAtMs() - SystemClock.elapsedRealtime();
      if (wait <= 1_000) {
        if (wait > 0) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
        }
        alarms.fireAlarm(a);
        busy = true;
      }
    }
    return busy;
  }

  /**
   * Runs the scheduled sync job if its latency is at most maxLatencyMs, moving the clock on by
   * that latency, as JobScheduler would once it is due.
   */
  public static boolean runJobs(long maxLatencyMs) {
    Application app = RuntimeEnvironment.getApplication();
    JobScheduler js = (JobScheduler) app.getSystemService(Application.JOB_SCHEDULER_SERVICE);
    for (JobInfo job : js.getAllPendingJobs()) {
      if (job.getService().getClassName().equals(SchedulableSyncService.class.getName())
          && job.getMinLatencyMillis() <= maxLatencyMs) {
        js.cancel(job.getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(job.getMinLatencyMillis()));
        Robolectric.buildService(SchedulableSyncService.class).create().get().onStartJob(null);
        return true;
      }
    }
    return false;
  }

  /** The texts of the screen on top and of the dialog that shows over it. */
  public static String texts() {
    StringBuilder b = new StringBuilder();
    if (top() != null) {
      collect(top().getWindow().getDecorView(), b);
    }
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) {
      b.append("[dialog]");
      collect(d.getWindow().getDecorView(), b);
    }
    return b.toString();
  }

  private static void collect(View v, StringBuilder b) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      b.append(" | ").append(((TextView) v).getText());
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        collect(g.getChildAt(i), b);
      }
    }
  }

  /** Saves what the screen on top shows (native graphics) as target/NAME.png. */
  public static File picture(String name) throws IOException {
    View root = top().getWindow().getDecorView();
    Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    File f = new File("target", name + ".png");
    try (OutputStream out = new FileOutputStream(f)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return f;
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static final java.util.Map<android.view.SurfaceView, Surface> SURFACES =
      new java.util.WeakHashMap<>();

  /**
   * The surface Android gives a SurfaceView while its window shows: a buffer of the view's size
   * whose canvas the app locks and posts; the last posted frame is what the screen shows there.
   */
  public static class Surface extends org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder {
    private int width;
    private int height;
    private Bitmap back;
    private volatile Bitmap frame;

    @Override
    public synchronized Canvas lockCanvas() {
      back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      return new Canvas(back);
    }

    @Override
    public Canvas lockCanvas(android.graphics.Rect dirty) {
      return lockCanvas();
    }

    @Override
    public synchronized void unlockCanvasAndPost(Canvas canvas) {
      frame = back;
    }

    @Override
    public android.graphics.Rect getSurfaceFrame() {
      return new android.graphics.Rect(0, 0, width, height);
    }

    /** The last frame the app posted, or null. */
    public Bitmap frame() {
      return frame;
    }
  }

  /**
   * From now on does for SurfaceViews what Android's window traversal does: once a window is laid
   * out, each SurfaceView of it with a size gets a surface (surfaceCreated), then surfaceChanged
   * whenever its size differs from its surface's; when the activity stops, its surfaces go
   * (surfaceDestroyed).
   */
  private static void showSurfaces() {
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity a, android.os.Bundle b) {
          }

          @Override
          public void onActivityStopped(Activity a) {
            List<android.view.SurfaceView> views = new ArrayList<>();
            surfaceViews(a.getWindow().getDecorView(), views);
            for (android.view.SurfaceView v : views) {
              Surface s = SURFACES.remove(v);
              if (s != null) {
                for (android.view.SurfaceHolder.Callback c : new ArrayList<>(s.getCallbacks())) {
                  c.surfaceDestroyed(s);
                }
              }
            }
          }

          @Override
          public void onActivityStarted(Activity a) {
          }

          @Override
          public void onActivityResumed(Activity a) {
            final View decor = a.getWindow().getDecorView();
            if (LAID_OUT.add(decor)) {
              decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> laidOut(decor));
            }
          }

          @Override
          public void onActivityPaused(Activity a) {
          }

          @Override
          public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {
          }

          @Override
          public void onActivityDestroyed(Activity a) {
          }
        });
  }

  private static final java.util.Set<View> LAID_OUT =
      java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

  private static void laidOut(View decor) {
    List<android.view.SurfaceView> views = new ArrayList<>();
    surfaceViews(decor, views);
    for (android.view.SurfaceView v : views) {
      if (v.getWidth() == 0 || v.getHeight() == 0) {
        continue;
      }
      Surface s = SURFACES.get(v);
      if (s == null) {
        s = new Surface();
        try {
          java.lang.reflect.Field f = org.robolectric.shadows.ShadowSurfaceView.class
              .getDeclaredField("fakeSurfaceHolder");
          f.setAccessible(true);
          for (android.view.SurfaceHolder.Callback c :
              ((org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder) f.get(shadowOf(v)))
                  .getCallbacks().toArray(new android.view.SurfaceHolder.Callback[0])) {
            s.addCallback(c);
          }
          f.set(shadowOf(v), s);
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
        SURFACES.put(v, s);
        for (android.view.SurfaceHolder.Callback c : new ArrayList<>(s.getCallbacks())) {
          c.surfaceCreated(s);
        }
      }
      if (s.width != v.getWidth() || s.height != v.getHeight()) {
        s.width = v.getWidth();
        s.height = v.getHeight();
        for (android.view.SurfaceHolder.Callback c : new ArrayList<>(s.getCallbacks())) {
          c.surfaceChanged(s, android.graphics.PixelFormat.RGBA_8888, s.width, s.height);
        }
      }
    }
  }

  /** The surface that the SurfaceView shows, or null while it has none. */
  public static Surface surface(android.view.SurfaceView v) {
    return SURFACES.get(v);
  }

  private static void surfaceViews(View v, List<android.view.SurfaceView> found) {
    if (v instanceof android.view.SurfaceView && v.getVisibility() == View.VISIBLE) {
      found.add((android.view.SurfaceView) v);
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        surfaceViews(((ViewGroup) v).getChildAt(i), found);
      }
    }
  }

  /** Saves the last frame of the surface as target/NAME.png. */
  public static File picture(String name, Surface surface) throws IOException {
    File f = new File("target", name + ".png");
    try (OutputStream out = new FileOutputStream(f)) {
      surface.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return f;
  }

  /**
   * An activity's managed dialogs as Android runs them (Activity.showDialog creates a dialog by
   * onCreateDialog(id, args); Robolectric's own shadow calls onCreateDialog(id) only). A test
   * class whose app uses them names this in its @Config(shadows).
   */
  @org.robolectric.annotation.Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    @org.robolectric.annotation.RealObject
    private Activity real;

    @org.robolectric.annotation.Implementation
    @Override
    protected void showDialog(int id) {
      showDialog(id, null);
    }

    @org.robolectric.annotation.Implementation
    @Override
    protected boolean showDialog(int id, android.os.Bundle args) {
      return org.robolectric.util.reflector.Reflector.reflector(ActivityDialogs.class, real)
          .showDialog(id, args);
    }

    @org.robolectric.annotation.Implementation
    @Override
    protected void dismissDialog(int id) {
      org.robolectric.util.reflector.Reflector.reflector(ActivityDialogs.class, real)
          .dismissDialog(id);
    }

    @org.robolectric.annotation.Implementation
    @Override
    protected void removeDialog(int id) {
      org.robolectric.util.reflector.Reflector.reflector(ActivityDialogs.class, real)
          .removeDialog(id);
    }
  }

  /** Android's own managed-dialog code of Activity. */
  @org.robolectric.util.reflector.ForType(Activity.class)
  interface ActivityDialogs {
    @org.robolectric.util.reflector.Direct
    boolean showDialog(int id, android.os.Bundle args);

    @org.robolectric.util.reflector.Direct
    void dismissDialog(int id);

    @org.robolectric.util.reflector.Direct
    void removeDialog(int id);
  }

  /**
   * Answers the app's last runtime permission request on the activity on top, as the user would
   * in Android's permission dialog, and hands the answer back to the activity.
   */
  public static Activity answerPermissions(boolean grant) {
    Activity a = top();
    ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    int[] results = new int[r.requestedPermissions.length];
    java.util.Arrays.fill(results,
        grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) {
      shadowOf(a.getApplication()).grantPermissions(r.requestedPermissions);
    } else {
      shadowOf(a.getApplication()).denyPermissions(r.requestedPermissions);
    }
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    return settle();
  }

  /**
   * Installs a web browser: an activity for https links. From then on, as on a device, starting
   * an activity that nothing handles fails with ActivityNotFoundException.
   */
  public static void installBrowser(boolean installed) {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
    shadowOf(app).checkActivities(true);
    if (installed) {
      android.content.IntentFilter f = new android.content.IntentFilter(Intent.ACTION_VIEW);
      f.addCategory(Intent.CATEGORY_DEFAULT);
      f.addCategory(Intent.CATEGORY_BROWSABLE);
      f.addDataScheme("https");
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, f);
    } else {
      shadowOf(app.getPackageManager()).removeActivity(browser);
    }
  }

  /** The link that the browser was last asked to open from the activity on top, or null. */
  public static String browsed() {
    Intent i = shadowOf(top()).getNextStartedActivity();
    return i == null || !Intent.ACTION_VIEW.equals(i.getAction()) ? null : i.getDataString();
  }
}
