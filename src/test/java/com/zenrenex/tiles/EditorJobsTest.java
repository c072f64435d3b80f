/*
 * Drives the drawing editor end to end with simulated touches. Each test registers a new user,
 * opens a new portrait tile and draws by dispatching MotionEvents to the canvas SurfaceView. It
 * then checks pixels of the surface's latest frame and rows in the app's content-provider tables.
 * The gesture and tap helpers call AppStart.settle() before returning. Checks on drawing go
 * through AppStart.waitFor, which lets a condition become true before the test goes on.
 */
package com.zenrenex.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.tiles.tables.TilesTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(InstallRunner.class)
public class EditorJobsTest {
  /**
   * Opaque grey the empty canvas shows; every component is 0xe6 = 230, which the colour checks
   * below measure against.
   */
  private static final int BG = 0xffe6e6e6;

  @Test
  public void drawStrokes() throws Exception {
    newTile();
    stroke(40, 60, 200, 60);
    stroke(40, 200, 200, 300);
    // Point (120, 250) lies on the second stroke: at x = 120 it is halfway from 40 to 200, so y =
    // 200 + (300 - 200) / 2 = 250.
    AppStart.waitFor(() -> dark(120, 60) && dark(120, 250));
    // Point (120, 130) lies between the two strokes, so it must still be exactly the ground
    // colour.
    assertEquals(BG, frame().getPixel(120, 130));
    System.out.println("Picture: " + AppStart.picture("strokes", surface()));
    // an invisible brush draws nothing: the app says so
    Person.tap(R.id.opacity);
    slide((SeekBar) Person.view(R.id.opacityBar), 0);
    stroke(40, 130, 200, 130);
    assertEquals(string(R.string.no_editing), ShadowToast.getTextOfLatestToast());
    AppStart.back();
    assertTrue(AppStart.top() instanceof MainActivity);
    // Only the two visible strokes are stored; the refused zero-opacity stroke added no end row.
    assertEquals(2, strokeEnds());
  }

  @Test
  public void changeBrush() throws Exception {
    newTile();
    Person.tap(R.id.brush_size);
    slide((SeekBar) Person.view(R.id.brushSizeBar), 0.25f);
    Person.tap(R.id.opacity);
    slide((SeekBar) Person.view(R.id.opacityBar), 0.5f);
    Person.tap(R.id.colour);
    // the strip shows the tile's colours last first: blue, green, red, white, black; white, not
    // yet used, is deleted from the picker that tapping it twice opens
    tap(colour(3));
    tap(colour(3));
    assertTrue(AppStart.texts(), AppStart.texts().contains(string(R.string.delete)));
    button(DialogInterface.BUTTON_NEUTRAL);
    // Deleting white leaves four swatches in the strip.
    assertEquals(4, colours().getChildCount());
    // red becomes cyan
    tap(colour(2));
    tap(colour(2));
    // Red 0, green full, blue full gives cyan, 0xff00ffff, which the table check below looks for.
    pick(0, 1, 1);
    // a new colour, cancelled in the picker, goes again
    Person.click(R.id.new_colour);
    // Tapping new colour adds a swatch at once, and cancelling removes it, so the count goes 4, 5,
    // 4.
    assertEquals(5, colours().getChildCount());
    button(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(4, colours().getChildCount());
    // a new colour, copied from cyan, becomes magenta and the brush's colour
    Person.click(R.id.new_colour);
    // Red full, green 0, blue full gives magenta, 0xffff00ff.
    pick(1, 0, 1);
    assertEquals(5, colours().getChildCount());
    stroke(40, 200, 280, 200);
    // Green at the stroke's middle falls below the ground's 230 only once magenta has blended into
    // the grey.
    AppStart.waitFor(() -> Color.green(frame().getPixel(160, 200)) < 200);
    int p = frame().getPixel(160, 200);
    // magenta at a quarter opacity over the grey ground
    assertTrue(Integer.toHexString(p), Color.red(p) > 230 && Color.green(p) > 150
        && Color.blue(p) > 230);
    AppStart.back();
    List<String> cols = column(PicColsTable.T, PicColsTable.T.COLOUR);
    assertEquals("" + cols, 5, cols.size());
    assertTrue("" + cols, cols.contains("" + 0xff00ffff) && cols.contains("" + 0xffff00ff)
        && !cols.contains("" + 0xffffffff) && !cols.contains("" + 0xffff0000));
    // Compares the newest StrokeObsTable row, as text, with Stroke.getOB(64, 15); the whole column
    // is the failure message.
    assertEquals("" + column(StrokeObsTable.T, StrokeObsTable.T.OB),
        "" + Stroke.getOB(64, 15), last(column(StrokeObsTable.T, StrokeObsTable.T.OB)));
    // Magenta's row id is taken from a second query at the index where the colour column held
    // magenta, so both queries must return rows in the same order. The last stroke's colour row
    // must point to that id.
    String magenta = column(PicColsTable.T, PicColsTable.T.PIC_COLS_ID)
        .get(cols.indexOf("" + 0xffff00ff));
    assertEquals(magenta, last(column(StrokeColsTable.T, StrokeColsTable.T.COL_ID)));
  }

  @Test
  public void panAndZoom() throws Exception {
    newTile();
    // The stroke spans x 100 to 220, centred on 160, and leaves x = 40 blank.
    stroke(100, 200, 220, 200);
    AppStart.waitFor(() -> dark(160, 200));
    assertFalse(dark(40, 200));
    Person.tap(R.id.pan_scale);
    // two fingers spread apart around (160, 200) to twice their gap: the stroke doubles
    long t = SystemClock.uptimeMillis();
    View v = canvas();
    v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 130, 200));
    // The second finger's down carries pointer index 1 shifted into the action's index bits.
    v.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN
        | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 200, 190, 200));
    for (int i = 1; i <= 5; i++) {
      v.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE,
          130 - i * 6, 200, 190 + i * 6, 200));
    }
    v.dispatchTouchEvent(touch(t, t + 130, MotionEvent.ACTION_POINTER_UP
        | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 220, 200));
    v.dispatchTouchEvent(touch(t, t + 140, MotionEvent.ACTION_UP, 100, 200));
    AppStart.waitFor(() -> dark(40, 200) && dark(280, 200));
    // one finger drags the zoomed picture 40 down and right
    t = SystemClock.uptimeMillis();
    // Five moves of 8 each carry the finger from (160, 300) to (200, 340). The stroke moves from y
    // 200 to 240 and its left end from x 40 to 80, which the wait below checks.
    v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 160, 300));
    for (int i = 1; i <= 5; i++) {
      v.dispatchTouchEvent(touch(t, t + i * 20, MotionEvent.ACTION_MOVE, 160 + i * 8, 300 + i * 8));
    }
    v.dispatchTouchEvent(touch(t, t + 120, MotionEvent.ACTION_UP, 200, 340));
    AppStart.waitFor(() -> dark(160, 250) && !dark(160, 190) && !dark(40, 240));
    System.out.println("Picture: " + AppStart.picture("panned", surface()));
    // two fingers turn about a quarter round (160, 200) at about the same gap: the picture stays
    Bitmap before = frame();
    t = SystemClock.uptimeMillis();
    // Five steps move the first finger from (130, 200) to (157, 170) and the second from (190,
    // 200) to (163, 230). The line between them turns from horizontal to nearly vertical, while
    // the gap stays near 60.
    v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 130, 200));
    v.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN
        | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 200, 190, 200));
    for (int i = 1; i <= 5; i++) {
      v.dispatchTouchEvent(touch(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE,
          130 + i * 5.4f, 200 - i * 6, 190 - i * 5.4f, 200 + i * 6));
    }
    v.dispatchTouchEvent(touch(t, t + 130, MotionEvent.ACTION_POINTER_UP
        | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 157, 170, 163, 230));
    v.dispatchTouchEvent(touch(t, t + 140, MotionEvent.ACTION_UP, 157, 170));
    // This is a reference comparison: it waits for a new frame bitmap, so the check below runs on
    // a frame drawn after the turn.
    AppStart.waitFor(() -> frame() != before);
    assertTrue(dark(160, 250) && !dark(160, 190) && !dark(40, 240));
    // done: touches draw again
    tap(Person.view(R.id.pan_scale_active));
    stroke(100, 380, 200, 380);
    AppStart.waitFor(() -> dark(150, 380));
    AppStart.back();
    // The pinch, drag and turn stored no strokes; only the first stroke and the one after leaving
    // pan mode count.
    assertEquals(2, strokeEnds());
  }

  @Test
  public void undoRedoReplay() throws Exception {
    newTile();
    stroke(40, 60, 200, 60);
    stroke(40, 160, 200, 160);
    stroke(40, 260, 200, 260);
    AppStart.waitFor(() -> dark(120, 260));
    Person.tap(R.id.rewind);
    SeekBar seek = (SeekBar) Person.view(R.id.seekBar);
    // undo steps back over the last stroke, then over the point it started at
    press(Person.view(R.id.undo));
    press(Person.view(R.id.undo));
    // Both (120, 260) and (40, 260) must be clear, so the second undo also removed the stroke's
    // starting point.
    AppStart.waitFor(() -> !dark(120, 260) && !dark(40, 260) && dark(120, 160));
    press(Person.view(R.id.redo));
    AppStart.waitFor(() -> dark(120, 260));
    // After redo, the seek bar is back at its end.
    assertEquals(seek.getMax(), seek.getProgress());
    slide(seek, 0);
    AppStart.waitFor(() -> !dark(120, 60) && !dark(120, 160) && !dark(120, 260));
    // play, and pause half way
    View play = Person.view(R.id.play_pause);
    assertTrue(play.performClick());
    // The && short-circuits, so play_pause is clicked to pause only once progress passes half. The
    // click returning true then ends the wait.
    AppStart.waitFor(() -> seek.getProgress() > seek.getMax() / 2 && play.performClick());
    int paused = seek.getProgress();
    assertTrue(paused + "/" + seek.getMax(), paused < seek.getMax());
    // At the pause the first stroke shows and the third does not.
    assertTrue(dark(120, 60) && !dark(120, 260));
    // the next stroke asks first; restore replays the rewound strokes and draws nothing
    stroke(40, 330, 200, 330);
    assertTrue(AppStart.texts(), AppStart.texts().contains(string(R.string.confirm_undo)));
    button(DialogInterface.BUTTON_NEGATIVE);
    AppStart.waitFor(() -> dark(120, 260) && seek.getProgress() == seek.getMax());
    // The stroke that raised the question was not drawn.
    assertFalse(dark(120, 330));
    // back after an undo asks too; keep drops the undone stroke
    press(Person.view(R.id.undo));
    press(Person.view(R.id.undo));
    AppStart.waitFor(() -> !dark(120, 260) && !dark(40, 260));
    AppStart.back();
    assertTrue(AppStart.texts(), AppStart.texts().contains(string(R.string.keep)));
    button(DialogInterface.BUTTON_POSITIVE);
    assertTrue(AppStart.top() instanceof MainActivity);
    // The third stroke was undone and dropped, and the stroke at y 330 was never stored, which
    // leaves two.
    assertEquals(2, strokeEnds());
  }

  @Test
  public void keptUndoKeepsColour() throws Exception {
    newTile();
    stroke(40, 60, 200, 60);
    stroke(40, 160, 200, 160);
    AppStart.waitFor(() -> dark(120, 160));
    // blue becomes the brush's colour, then undo steps back over the second black stroke
    Person.tap(R.id.colour);
    // Index 0 is the strip's first swatch, blue.
    tap(colour(0));
    Person.tap(R.id.rewind);
    press(Person.view(R.id.undo));
    press(Person.view(R.id.undo));
    AppStart.waitFor(() -> !dark(120, 160) && dark(120, 60));
    // the next stroke asks first; keep drops the undone stroke
    stroke(40, 260, 200, 260);
    assertTrue(AppStart.texts(), AppStart.texts().contains(string(R.string.confirm_undo)));
    button(DialogInterface.BUTTON_POSITIVE);
    // black, which the first stroke still uses, is not offered for deletion
    Person.tap(R.id.colour);
    // Index 4 is black, the last swatch.
    tap(colour(4));
    tap(colour(4));
    assertFalse(AppStart.texts(), AppStart.texts().contains(string(R.string.delete)));
    // The negative button closes the picker without a change.
    button(DialogInterface.BUTTON_NEGATIVE);
  }

  @Test
  public void saveOnLeaving() throws Exception {
    newTile();
    stroke(40, 200, 280, 200);
    AppStart.waitFor(() -> dark(160, 200));
    // The frame's height is kept to scale canvas row 200 onto the thumbnail.
    int height = frame().getHeight();
    // The sync mark before leaving, compared after the return to the main screen.
    long sent = sent();
    AppStart.back();
    assertTrue(AppStart.top() instanceof MainActivity);
    assertEquals(1, column(TilesTable.T, TilesTable.T.PIC_ID).size());
    assertEquals(1, strokeEnds());
    // The tile's palette holds the five strip colours.
    assertEquals(5, column(PicColsTable.T, PicColsTable.T.COLOUR).size());
    // the main screen shows the tile by its thumbnail, which shows the stroke
    ImageView thumb = (ImageView) Person.view(R.id.wip_thumb);
    Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
    // Scales row 200 by the thumbnail's height over the frame's height; for example, an 800-high
    // frame and a 200-high thumbnail give row 200 * 200 / 800 = 50. Multiplying before dividing
    // keeps the integer result from truncating early.
    int p = b.getPixel(b.getWidth() / 2, b.getHeight() * 200 / height);
    assertTrue(Integer.toHexString(p), Color.red(p) < 100);
    // the sync that leaving scheduled has sent the tile's changes
    assertTrue(sent() > sent);
  }

  /** The sync's mark of the changes sent to the server, in the account's data. */
  private static long sent() {
    android.accounts.AccountManager am =
        android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
    // Reads the first account of this type, so a registered account must exist or the index
    // throws.
    String v = am.getUserData(am.getAccountsByType("com.zenrenex.tiles")[0],
        "com.zenrenex.tiles.sync.SyncStateMachine.next_loc_trans_sent");
    // No value means nothing was sent yet, giving 0. Otherwise the text after the first '-' is
    // parsed; with no '-', indexOf gives -1 and the whole string is parsed.
    return v == null ? 0 : Long.parseLong(v.substring(v.indexOf('-') + 1));
  }

  /**
   * Sends a real down and up 50 ms apart at the view's own (5, 5), rather than performClick, so
   * the view sees raw touch events.
   */
  private static void press(View v) {
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    AppStart.settle();
  }

  /**
   * Builds one event with a pointer for each (x, y) pair in xy. Pointer ids equal their index, and
   * an odd trailing value is ignored. The meta, button, device and edge values are 0, the
   * precision is 1 and the source is the touchscreen.
   */
  private static MotionEvent touch(long down, long at, int action, float... xy) {
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      props[i] = new MotionEvent.PointerProperties();
      props[i].id = i;
      props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    return MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0,
        android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
  }

  /** A new user's new portrait tile, open in the editor once its canvas shows. */
  private static EditorActivity newTile() throws Exception {
    AppStart.launch();
    Person.register("ann@example.org", "a long enough password");
    Person.newTile(R.id.portrait);
    // The wait ends only when the editor is on top and its surface has produced a frame, so pixel
    // checks can start at once.
    return (EditorActivity) AppStart.waitFor(() -> AppStart.top() instanceof EditorActivity
        && surface() != null && frame() != null);
  }

  private static SurfaceView canvas() {
    // The canvas is the first child of pic_layout in whichever activity is on top.
    return (SurfaceView) ((ViewGroup) AppStart.top().findViewById(R.id.pic_layout)).getChildAt(0);
  }

  private static AppStart.Surface surface() {
    return AppStart.surface(canvas());
  }

  private static Bitmap frame() {
    return surface().frame();
  }

  /**
   * Counts as dark only when red, green and blue are all below 100, so the grey ground (230 each)
   * and the coloured swatches do not count.
   */
  private static boolean dark(int x, int y) {
    int p = frame().getPixel(x, y);
    return Color.red(p) < 100 && Color.green(p) < 100 && Color.blue(p) < 100;
  }

  private static String string(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  /** Draws a straight stroke on the canvas with one finger. */
  private static void stroke(float x0, float y0, float x1, float y1) {
    View v = canvas();
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
    for (int i = 1; i <= 10; i++) {
      v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
          x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
    }
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    AppStart.settle();
  }

  /** Drags the bar's thumb to the fraction f of its track. */
  private static void slide(SeekBar bar, float f) {
    // The thumb starts where the current progress sits on the padded track. For example, width
    // 500, padding 20 on each side and progress 50 of 100 give a track of 460, x0 = 250, and for f
    // = 0.25, x1 = 135. Five moves step evenly from x0 to x1.
    float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
    float x0 = bar.getPaddingLeft() + track * bar.getProgress() / bar.getMax();
    float x1 = bar.getPaddingLeft() + track * f;
    float y = bar.getHeight() / 2f;
    long t = SystemClock.uptimeMillis();
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
    for (int i = 1; i <= 5; i++) {
      bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
          x0 + (x1 - x0) * i / 5, y, 0));
    }
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
    AppStart.settle();
  }

  private static ViewGroup colours() {
    // The swatches sit in the first child of the colours view, in strip order.
    return (ViewGroup) ((ViewGroup) Person.view(R.id.colours)).getChildAt(0);
  }

  private static View colour(int i) {
    return colours().getChildAt(i).findViewById(R.id.colour_button);
  }

  private static void tap(View v) {
    // Fails the test if the view has no click handler.
    assertTrue(v.performClick());
    AppStart.settle();
  }

  private static void button(int which) {
    // Clicks the given button of the most recently shown dialog, which must be an AlertDialog.
    assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick());
    AppStart.settle();
  }

  /** In the colour picker: slides red, green and blue to the fractions given, then OK. */
  private static void pick(float... rgb) {
    List<SeekBar> bars = new ArrayList<>();
    // Collects the picker's seek bars in layout order; the first three are taken as red, green and
    // blue.
    bars(ShadowDialog.getLatestDialog().getWindow().getDecorView(), bars);
    for (int i = 0; i < 3; i++) {
      slide(bars.get(i), rgb[i]);
    }
    button(DialogInterface.BUTTON_POSITIVE);
  }

  /**
   * Searches depth first and adds bars in the order they appear in the layout.
   */
  private static void bars(View v, List<SeekBar> found) {
    if (v instanceof SeekBar) {
      found.add((SeekBar) v);
    } else if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        bars(((ViewGroup) v).getChildAt(i), found);
      }
    }
  }

  /** The column's values in the table's rows, in row order. */
  private static List<String> column(BaseTable t, BaseTable.Col<?> col) {
    // Queries every column with no selection or sort and reads the wanted column as text. The
    // try-with-resources closes the cursor.
    List<String> vals = new ArrayList<>();
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
        .query(t.getUri(), t.getAllProj(), null, null, null)) {
      while (c.moveToNext()) {
        vals.add(c.getString(c.getColumnIndexOrThrow(col.s())));
      }
    }
    return vals;
  }

  private static String last(List<String> vals) {
    // Throws on an empty list.
    return vals.get(vals.size() - 1);
  }

  /** The strokes stored: each ends in a row flagged as its end. */
  private static int strokeEnds() {
    int n = 0;
    for (String f : column(StrokesTable.T, StrokesTable.T.FLAGS)) {
      // A row counts when its flags have the END_STROKE_FLAG bit set, whatever its other bits.
      n += (Integer.parseInt(f) & StrokesTable.END_STROKE_FLAG) != 0 ? 1 : 0;
    }
    return n;
  }
}
