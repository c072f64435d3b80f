package com.zenrenex.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.widget.GridView;
import android.widget.TextView;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrenex.tiles.sync.SyncCompletionStateMachine;
import com.zenrenex.tiles.tables.TilesTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(InstallRunner.class)
public class SyncJobsTest {
  static final String EMAIL = "sam@example.org";
  static final String PASSWORD = "a long enough password";

  /**
   * A tile drawn here goes up as the editor's sync is scheduled; a second install of the user
   * gets it with its strokes and thumbnail and deletes it ("sync now" sends the deletion); the
   * hourly sync deletes it here too and the "last synced" label moves on.
   */
  @Test
  public void syncAcrossInstalls() throws Exception {
    AppStart.launch();
    Person.register(EMAIL, PASSWORD);
    String tile = drawTile();
    syncAfterEditor();
    AppStart.waitFor(() -> !serverRows("thumbnails", tile).isEmpty());
    assertFalse(serverRows("strokes", tile).isEmpty());
    long synced = new TilesPrefs(app()).getLong(TilesPrefs.LAST_SYNCED);
    InstallRunner.install(SyncInstall.class, "logInGetsTileAndDeletesIt",
        "tiles.server=" + AppStart.server.root(), "tiles.tile=" + tile);
    assertTrue(deletedOnServer(tile));
    assertTrue(AppStart.runJobs(Long.MAX_VALUE));
    AppStart.waitFor(() -> localTiles().isEmpty());
    long now = new TilesPrefs(app()).getLong(TilesPrefs.LAST_SYNCED);
    assertTrue(now > synced);
    assertEquals(app().getString(R.string.sync_timestamp_label,
        DateFormat.getDateFormat(app()).format(new Date(now)) + " "
        + DateFormat.getTimeFormat(app()).format(new Date(now))),
        ((TextView) Person.view(R.id.synctime)).getText().toString());
  }

  /**
   * Publishing from the editor moves the tile to the published tab; after the sync the server
   * holds the publication, the "published" notification shows and tapping it opens that tab,
   * where the tile is no longer "Upload pending", and the notification goes.
   */
  @Test
  public void publish() throws Exception {
    AppStart.launch();
    Person.register(EMAIL, PASSWORD);
    String tile = edit();
    Person.menu(R.id.share);
    press(DialogInterface.BUTTON_POSITIVE);
    MainActivity main =
        (MainActivity) AppStart.waitFor(() -> AppStart.top() instanceof MainActivity);
    assertEquals(Availability.PUBLISHED.idx(), main.mPager.getCurrentItem());
    syncAfterEditor();
    int notice = SyncCompletionStateMachine.PUBLISHED_NOTIFY_ID;
    AppStart.waitFor(() -> Person.notification(notice) != null);
    String pub = (String) serverRows("tiles", tile).get(0).get("pub_id");
    assertEquals(0L, AppStart.server.rows("pubs").stream()
        .filter(r -> pub.equals(r.get("pub_id"))).findFirst().get().get("flags"));
    main.mPager.setCurrentItem(Availability.UNPUBLISHED.idx());
    String pending = app().getString(R.string.upload_pending);
    assertTrue(AppStart.texts(), AppStart.texts().contains(pending));
    main = (MainActivity) Person.tapNotification(notice);
    assertEquals(Availability.PUBLISHED.idx(), main.mPager.getCurrentItem());
    assertEquals(null, Person.notification(notice));
    AppStart.waitFor(() -> !AppStart.texts().contains(pending));
  }

  /**
   * Retracting a published tile returns it to the unpublished tab; after the sync the server no
   * longer publishes it.
   */
  @Test
  public void retract() throws Exception {
    AppStart.launch();
    Person.register(EMAIL, PASSWORD);
    String tile = edit();
    Person.menu(R.id.share);
    press(DialogInterface.BUTTON_POSITIVE);
    syncAfterEditor();
    AppStart.waitFor(() -> serverRows("tiles", tile).get(0).get("pub_id") != null);
    String pub = (String) serverRows("tiles", tile).get(0).get("pub_id");
    Person.click(R.id.pub_retract);
    press(DialogInterface.BUTTON_POSITIVE);
    MainActivity main = (MainActivity) AppStart.top();
    assertEquals(Availability.UNPUBLISHED.idx(), main.mPager.getCurrentItem());
    AppStart.waitFor(() -> serverRows("tiles", tile).get(0).get("pub_id") == null);
    assertEquals(1L, (Long) AppStart.server.rows("pubs").stream()
        .filter(r -> pub.equals(r.get("pub_id"))).findFirst().get().get("flags") & 1);
  }

  /**
   * While the server's commits fail, the sync retries until its retries run out and then stops
   * with a notification; tapped, it opens the main screen with the error's dialog.
   */
  @Test
  public void failedSync() throws Exception {
    AppStart.launch();
    Person.register(EMAIL, PASSWORD);
    AppStart.server.failCommits(500);
    drawTile();
    // the user is on another screen of the app as the hourly retries fail
    Person.menu(R.id.user_settings);
    AppStart.waitFor(() -> !(AppStart.top() instanceof MainActivity));
    AppStart.waitFor(() -> {
      AppStart.runJobs(Long.MAX_VALUE);
      return notificationId() != null;
    });
    Person.tapNotification(notificationId());
    String shown = AppStart.texts();
    assertTrue(shown, shown.contains("[dialog] | " + app().getString(R.string.app_name)
        + " | " + app().getString(R.string.disabling_sync) + "HTTP status 500"));
    assertTrue(serverRows("tiles", localTiles().get(0)).isEmpty());
  }

  /**
   * A tile that a second install deleted while this one changed it conflicts at the commit: the
   * sync stops and offers Ignore and Copy tile; Copy tile gives the tile a new key and syncs it.
   */
  @Test
  public void conflict() throws Exception {
    AppStart.launch();
    Person.register(EMAIL, PASSWORD);
    String tile = drawTile();
    syncAfterEditor();
    AppStart.waitFor(() -> !serverRows("tiles", tile).isEmpty());
    InstallRunner.install(SyncInstall.class, "logInGetsTileAndDeletesIt",
        "tiles.server=" + AppStart.server.root(), "tiles.tile=" + tile);
    GridView wip = (GridView) AppStart.top().findViewById(R.id.thumbs);
    wip.performItemClick(wip.getChildAt(0), 0, wip.getItemIdAtPosition(0));
    AppStart.waitFor(() -> AppStart.top() instanceof EditorActivity);
    stroke();
    AppStart.back();
    syncAfterEditor();
    AppStart.waitFor(() -> AppStart.texts().contains(app().getString(R.string.copy_tile)));
    assertEquals(app().getString(R.string.ignore), ShadowAlertDialog.getLatestAlertDialog()
        .getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    press(DialogInterface.BUTTON_POSITIVE);
    AppStart.waitFor(() -> localTiles().size() == 1 && !localTiles().contains(tile)
        && !serverRows("tiles", localTiles().get(0)).isEmpty());
    assertFalse(deletedOnServer(localTiles().get(0)));
    assertTrue(deletedOnServer(tile));
    assertFalse(AppStart.texts().contains(app().getString(R.string.syncing)));
  }

  /** The id of the notification that shows, or null. */
  static Integer notificationId() {
    NotificationManager nm =
        (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
      return n.getId();
    }
    return null;
  }

  /**
   * The daily check, as the user starts the app again a day later, finds the server's new
   * announcement and offers it; its View button shows the page in WebViewActivity.
   */
  @Test
  public void news() throws Exception {
    AppStart.launch();
    Person.register(EMAIL, PASSWORD);
    AppStart.server.announceToUser(new TilesPrefs(app()).getString(TilesPrefs.UUID),
        "<p>Tiles now have frames</p>");
    AppStart.back();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
    AppStart.start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    AppStart.waitFor(() -> AppStart.texts().contains(app().getString(R.string.new_news)));
    assertEquals(1L, new TilesPrefs(app()).getLong(TilesPrefs.USER_ANNOUNCEMENT_NEXT_GEN_CODE));
    press(DialogInterface.BUTTON_POSITIVE);
    AppStart.waitFor(() -> AppStart.top() instanceof WebViewActivity);
    WebView page = (WebView) Person.view(R.id.web_view_fragment);
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Tiles now have frames"));
  }

  /**
   * The editor's 5 s sync, which the host runs at once, may find the editor's transaction still
   * open and leave the upload to the hourly sync (on a device the 5 s let it close): runs that.
   */
  static void syncAfterEditor() {
    AppStart.runJobs(Long.MAX_VALUE);
    AppStart.settle();
  }

  /** Draws a stroke on a new picture with the editor and goes back: the tile's id. */
  static String drawTile() throws Exception {
    String tile = edit();
    AppStart.back();
    return tile;
  }

  /** Draws a stroke on a new picture in the editor: the tile's id. */
  static String edit() throws Exception {
    Person.newTile(R.id.portrait);
    stroke();
    return localTiles().get(0);
  }

  /** Draws a stroke in the editor on top. */
  static void stroke() {
    View pic = ((ViewGroup) Person.view(R.id.pic_layout)).getChildAt(0);
    long t = SystemClock.uptimeMillis();
    pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    for (int i = 1; i <= 10; i++) {
      pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
          100 + 15 * i, 100 + 10 * i, 0));
    }
    pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 250, 200, 0));
    AppStart.settle();
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Presses a button of the dialog that shows. */
  static void press(int which) {
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick());
    AppStart.settle();
  }

  static boolean deletedOnServer(String tile) {
    List<Map<String, Object>> rows = serverRows("tiles", tile);
    return !rows.isEmpty() && ((Long) rows.get(0).get("flags") & 1) != 0;
  }

  /** The local rows of a tile in the table at the uri, as column lists. */
  static List<String> rows(Uri uri, String tile) {
    List<String> out = new ArrayList<>();
    try (Cursor c = app().getContentResolver().query(uri, null, "tile_id=?",
        new String[] {tile}, null)) {
      while (c.moveToNext()) {
        out.add(c.getString(c.getColumnIndex("tile_id")));
      }
    }
    return out;
  }

  static List<Map<String, Object>> serverRows(String table, String tile) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Map<String, Object> r : AppStart.server.rows(table)) {
      if (tile.equals(r.get("tile_id"))) {
        out.add(r);
      }
    }
    return out;
  }

  static List<String> localTiles() {
    List<String> out = new ArrayList<>();
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
        TilesTable.T.getUri(), new String[] {"tile_id"}, null, null, null)) {
      while (c.moveToNext()) {
        out.add(c.getString(0));
      }
    }
    return out;
  }
}
