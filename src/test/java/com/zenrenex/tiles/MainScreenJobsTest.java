/*
 * Drives a freshly registered install through the jobs a person does on the main screen and in the
 * editor: making, opening, deleting and renaming tiles, backing up the database, and following web
 * links. Each test begins with start(), which launches the app and registers an account. Actions
 * go through Person and AppStart. Results are checked both on screen and in the rows that tiles()
 * reads back from the content provider. picture(), stroke() and inked() draw into the editor's
 * picture and count the pixels it renders.
 */
package com.zenrenex.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenex.tiles.tables.Provider;
import com.zenrenex.tiles.tables.TilesTable;
import com.zenrenex.tiles.tables.TilesThumbsJoin;
import com.zenrenex.util.Rtu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Each test runs in a process of its own, so tiles() starts empty and its first row is the tile
 * the test made last.
 */
@RunWith(InstallRunner.class)
public class MainScreenJobsTest {
  private static final String TITLE = TilesTable.T.TITLE.s();

  @Test
  public void openTheApp() throws Exception {
    start();
    Person.newTile(R.id.portrait);
    stroke();
    Activity main = AppStart.back();
    // One tab per grid, unpublished and published, each backed by one pager page.
    assertEquals(2, ((MainActivity) main).mPager.getAdapter().getCount());
    assertEquals(2, main.getActionBar().getTabCount());
    assertTrue(AppStart.texts(), text(R.id.synctime).startsWith("Last synced: "));
    // The newest stored tile is the first cell of the unpublished grid, and its thumbnail is a
    // bitmap. Nothing was shared, so the published grid stays empty.
    String[] tile = tiles()[0];
    View item = grid(0).getChildAt(0);
    assertEquals(tile[1], ((TextView) item.findViewById(R.id.wip_title)).getText().toString());
    assertTrue(((ImageView) item.findViewById(R.id.wip_thumb)).getDrawable()
        instanceof BitmapDrawable);
    assertEquals(0, grid(1).getCount());
  }

  @Test
  public void createATile() throws Exception {
    start();
    Activity editor = Person.newTile(R.id.portrait);
    assertTrue(editor instanceof EditorActivity);
    View pic = picture();
    // A portrait picture is taller than wide; the message gives the size if it is not.
    assertTrue(pic.getWidth() + "x" + pic.getHeight(), pic.getHeight() > pic.getWidth());
    // Before any stroke, every pixel matches the corner's background.
    assertEquals(0, inked(pic));
    stroke();
    assertTrue(inked(pic) > 0);
    AppStart.back();
    Person.newTile(R.id.landscape);
    // The landscape picture can lay out after the editor appears, so this polls until its width
    // exceeds its height.
    AppStart.waitFor(() -> picture().getWidth() > picture().getHeight());
    stroke();
    assertTrue(inked(picture()) > 0);
    Activity main = AppStart.back();
    // Only the picture turns landscape; the device stays portrait.
    assertEquals(Configuration.ORIENTATION_PORTRAIT,
        main.getResources().getConfiguration().orientation);
    // tiles() orders by _ID descending, so tiles[0] is the landscape tile. The grid's first row
    // must carry the same id, and its thumbnail must be wider than tall.
    String[][] tiles = tiles();
    assertEquals(2, tiles.length);
    assertEquals(2, grid(0).getCount());
    Cursor first = (Cursor) grid(0).getItemAtPosition(0);
    assertEquals(tiles[0][0], first.getString(first.getColumnIndex(TilesThumbsJoin.T.TILE_ID.s())));
    Bitmap thumb = ((BitmapDrawable) ((ImageView) grid(0).getChildAt(0)
        .findViewById(R.id.wip_thumb)).getDrawable()).getBitmap();
    assertTrue(thumb.getWidth() + "x" + thumb.getHeight(), thumb.getWidth() > thumb.getHeight());
    GridView wip = grid(0);
    // Reopening the landscape tile: this waits until the surface has a frame before it measures or
    // counts pixels.
    wip.performItemClick(wip.getChildAt(0), 0, wip.getItemIdAtPosition(0));
    AppStart.settle();
    AppStart.waitFor(() -> {
      AppStart.Surface shown = AppStart.surface((SurfaceView) picture());
      return shown != null && shown.frame() != null;
    });
    assertTrue(picture().getWidth() > picture().getHeight());
    assertTrue(inked(picture()) > 0);
  }

  @Test
  public void openATile() throws Exception {
    start();
    Person.newTile(R.id.portrait);
    stroke();
    AppStart.back();
    GridView wip = grid(0);
    wip.performItemClick(wip.getChildAt(0), 0, wip.getItemIdAtPosition(0));
    Activity editor = AppStart.settle();
    assertTrue(editor instanceof EditorActivity);
    // The editor learns which tile to load from the intent's TILE_ID extra.
    assertEquals(tiles()[0][0], editor.getIntent().getStringExtra(EditorActivity.TILE_ID));
    // The stroke reloads after the editor opens, so this polls.
    AppStart.waitFor(() -> inked(picture()) > 0);
  }

  @Test
  public void deleteATile() throws Exception {
    start();
    Person.newTile(R.id.portrait);
    AppStart.back();
    String tileId = tiles()[0][0];
    // Delete asks for confirmation first; nothing is removed until the positive button is pressed.
    assertTrue(grid(0).getChildAt(0).findViewById(R.id.wip_del).performClick());
    AppStart.settle();
    assertTrue(AppStart.texts(), AppStart.texts().contains("Delete this tile here and on the server?"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.settle();
    assertEquals(0, grid(0).getCount());
    assertEquals(0, tiles().length);
    // The row stays in the provider, reachable only through the flagged root, with the lowest bit
    // of its flags set (flags & 1 == 1). The plain query in tiles() no longer returns it.
    try (Cursor c = resolver().query(Provider.FLAGGED_ROOT.altUri(TilesTable.T.getUri()),
        new String[] {Provider.FLAGS_COL_NAME}, TilesTable.T.TILE_ID.s() + "=?",
        new String[] {tileId}, null)) {
      assertTrue(c.moveToFirst());
      assertEquals(1, c.getLong(0) & 1);
    }
  }

  @Test
  public void renameATile() throws Exception {
    start();
    Person.newTile(R.id.portrait);
    PreferenceActivity prefs = (PreferenceActivity) Person.menu(R.id.settings);
    // The list's first row opens the title's text dialog.
    prefs.getListView().performItemClick(prefs.getListView().getChildAt(0), 0, 0);
    AppStart.settle();
    EditTextPreference title = (EditTextPreference) prefs.findPreference(
        prefs.getString(R.string.set_tile_name));
    title.getEditText().setText("Harbour at dusk");
    ((AlertDialog) title.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.settle();
    assertTrue(AppStart.texts(), AppStart.texts().contains("Title: Harbour at dusk"));
    // The first back leaves the settings, the second leaves the editor, which lands on the main
    // screen.
    AppStart.back();
    AppStart.back();
    assertEquals("Harbour at dusk", tiles()[0][1]);
    assertTrue(AppStart.texts(), AppStart.texts().contains("Harbour at dusk"));
  }

  @Test
  public void backUpTheDatabase() throws Exception {
    start();
    Person.menu(R.id.backup);
    // A refusal shows a message and opens no chooser; the grant on the second try opens the
    // FileChooser.
    AppStart.answerPermissions(false);
    assertTrue(AppStart.texts(), AppStart.texts().contains("A backup needs permission"));
    Person.menu(R.id.backup);
    Activity chooser = AppStart.answerPermissions(true);
    assertTrue(String.valueOf(chooser), chooser instanceof com.zenrenex.ui.FileChooser);
    // A one-byte file already holds the backup's name, so creating "tiles-backup" brings up a
    // dialog naming tiles-backup.db. Confirming it overwrites the file.
    File earlier = new File(Environment.getExternalStorageDirectory(), "tiles-backup.db");
    Files.write(earlier.toPath(), new byte[] {1});
    Person.click(R.id.fdButtonNew);
    Person.type(R.id.fdEditTextFile, "tiles-backup");
    Activity main = Person.click(R.id.fdButtonCreate);
    assertTrue(AppStart.texts(), AppStart.texts().contains("tiles-backup.db"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.settle();
    assertTrue(AppStart.texts(), AppStart.texts().contains("The tiles were backed up."));
    // mismatch returns -1 only when both files are byte for byte equal: the backup is a copy of
    // tiles.db.
    assertEquals(-1, Files.mismatch(earlier.toPath(), main.getDatabasePath("tiles.db").toPath()));
  }

  @Test
  public void webPages() throws Exception {
    start();
    // With no browser installed, the search menu shows a toast instead of opening a page.
    AppStart.installBrowser(false);
    Person.menu(R.id.search_tiles);
    assertEquals("No web browser is installed.", ShadowToast.getTextOfLatestToast());
    AppStart.installBrowser(true);
    Person.menu(R.id.search_tiles);
    assertEquals("https://imprints.example/?jqm=q#search_button", AppStart.browsed());
    Person.menu(R.id.attribution);
    assertEquals("https://imprints.example/#attribution", AppStart.browsed());
    Person.menu(R.id.data_protection);
    assertEquals("https://imprints.example/#gdpr", AppStart.browsed());
    // Sharing publishes the new tile once the dialog is confirmed; the tile then has a publication
    // id (tile[2]).
    Person.newTile(R.id.portrait);
    Person.menu(R.id.share);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppStart.back();
    String[] tile = tiles()[0];
    assertNotNull(tile[2]);
    GridView pub = grid(1);
    // The published tile's link encodes "pic/by_tile/<tile id>/<publication id>/".
    pub.performItemClick(pub.getChildAt(0), 0, pub.getItemIdAtPosition(0));
    AppStart.settle();
    assertEquals("https://imprints.example/?pic="
        + Rtu.encodeHtml4HashId("pic/by_tile/" + tile[0] + "/" + tile[2] + "/"), AppStart.browsed());
    // The same tap with no browser leaves an error text on screen.
    AppStart.installBrowser(false);
    pub.performItemClick(pub.getChildAt(0), 0, pub.getItemIdAtPosition(0));
    AppStart.settle();
    assertTrue(AppStart.texts(), AppStart.texts().contains("The published tile could not be opened."));
  }

  private static void start() throws Exception {
    // Person.register returns only once the main screen is on top.
    AppStart.launch();
    Person.register("ann@example.org", "a long enough password");
  }


  private static View picture() {
    // The editor's drawing view is the first child of pic_layout, and inked() casts it to DrawMe.
    return ((ViewGroup) Person.view(R.id.pic_layout)).getChildAt(0);
  }

  /** Draws one stroke across the editor's picture with a finger. */
  private static void stroke() {
    View pic = picture();
    // All events share down time t. Ten moves step 15 right and 20 down, from (40,40) to
    // (190,240), then the finger lifts at (200,250) 200 ms later.
    long t = SystemClock.uptimeMillis();
    pic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 40, 0));
    for (int i = 1; i <= 10; i++) {
      pic.dispatchTouchEvent(
          MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 40 + 15 * i, 40 + 20 * i, 0));
    }
    pic.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 250, 0));
    // Lets the app handle the queued events before the caller checks pixels.
    AppStart.settle();
  }

  /**
   * The number of pixels other than the corner's (the background) that the editor's picture draws
   * through its own drawMe.
   */
  private static int inked(View v) {
    // The view must already be laid out; a zero width or height makes createBitmap throw.
    Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    ((DrawMe) v).drawMe(new Canvas(b));
    int n = 0;
    // The top-left pixel is taken as the background colour.
    int bg = b.getPixel(0, 0);
    for (int x = 0; x < b.getWidth(); x++) {
      for (int y = 0; y < b.getHeight(); y++) {
        n += b.getPixel(x, y) == bg ? 0 : 1;
      }
    }
    return n;
  }

  private static String text(int id) {
    return ((TextView) Person.view(id)).getText().toString();
  }

  /** The grid of the main screen's tab (0: unpublished, 1: published). */
  private static GridView grid(int tab) {
    MainActivity main = (MainActivity) AppStart.top();
    // Tab 0 is the WipFragment, tab 1 any other ThumbFragment. Only fragments whose mThumbs is set
    // count, and get() throws if none matches.
    return (GridView) main.getSupportFragmentManager().getFragments().stream()
        .filter(f -> f instanceof ThumbFragment && ((ThumbFragment) f).mThumbs != null
            && (tab == 0) == (f instanceof WipFragment))
        .findFirst().get().getView().findViewById(R.id.thumbs);
  }

  private static android.content.ContentResolver resolver() {
    return RuntimeEnvironment.getApplication().getContentResolver();
  }

  /** The stored tiles, newest first: tile id, title, publication id. */
  private static String[][] tiles() {
    TilesTable t = TilesTable.T;
    try (Cursor c = resolver().query(t.getUri(), new String[] {t.TILE_ID.s(), TITLE, t.PUB_ID.s()},
        null, null, t._ID + " desc")) {
      String[][] rows = new String[c.getCount()][];
      // i advances together with the cursor, so each row lands at its own position in the array
      // sized by getCount().
      for (int i = 0; c.moveToNext(); i++) {
        rows[i] = new String[] {c.getString(0), c.getString(1), c.getString(2)};
      }
      return rows;
    }
  }
}
