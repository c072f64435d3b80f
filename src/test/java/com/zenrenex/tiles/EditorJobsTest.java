package com.zenrenex.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zenrenex.providers.BaseTable;
import com.zenrenex.tiles.tables.PicColsTable;
import com.zenrenex.tiles.tables.StrokeColsTable;
import com.zenrenex.tiles.tables.StrokeObsTable;
import com.zenrenex.tiles.tables.StrokesTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(InstallRunner.class)
public class EditorJobsTest {
  private static final int BG = 0xffe6e6e6;

  @Test
  public void drawStrokes() throws Exception {
    newTile();
    stroke(40, 60, 200, 60);
    stroke(40, 200, 200, 300);
    AppStart.waitFor(() -> dark(120, 60) && dark(120, 250));
    assertEquals(BG, frame().getPixel(120, 130));
    System.out.println("Picture: " + AppStart.picture("strokes", surface()));
    // an invisible brush draws nothing: the app says so
    Person.tap(R.id.opacity);
    slide((SeekBar) Person.view(R.id.opacityBar), 0);
    stroke(40, 130, 200, 130);
    assertEquals(string(R.string.no_editing), ShadowToast.getTextOfLatestToast());
    AppStart.back();
    assertTrue(AppStart.top() instanceof MainActivity);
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
    assertEquals(4, colours().getChildCount());
    // red becomes cyan
    tap(colour(2));
    tap(colour(2));
    pick(0, 1, 1);
    // a new colour, copied from cyan, becomes magenta and the brush's colour
    Person.click(R.id.new_colour);
    pick(1, 0, 1);
    assertEquals(5, colours().getChildCount());
    stroke(40, 200, 280, 200);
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
    assertEquals("" + column(StrokeObsTable.T, StrokeObsTable.T.OB),
        "" + Stroke.getOB(64, 15), last(column(StrokeObsTable.T, StrokeObsTable.T.OB)));
    String magenta = column(PicColsTable.T, PicColsTable.T.PIC_COLS_ID)
        .get(cols.indexOf("" + 0xffff00ff));
    assertEquals(magenta, last(column(StrokeColsTable.T, StrokeColsTable.T.COL_ID)));
  }

  /** A new user's new portrait tile, open in the editor once its canvas shows. */
  private static EditorActivity newTile() throws Exception {
    AppStart.showSurfaces();
    AppStart.launch();
    Person.register("ann@example.org", "a long enough password");
    Person.menu(R.id.new_pic);
    assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.portrait).performClick());
    return (EditorActivity) AppStart.waitFor(() -> AppStart.top() instanceof EditorActivity
        && surface() != null && frame() != null);
  }

  private static SurfaceView canvas() {
    return (SurfaceView) ((ViewGroup) AppStart.top().findViewById(R.id.pic_layout)).getChildAt(0);
  }

  private static AppStart.Surface surface() {
    return AppStart.surface(canvas());
  }

  private static Bitmap frame() {
    return surface().frame();
  }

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
    return (ViewGroup) ((ViewGroup) Person.view(R.id.colours)).getChildAt(0);
  }

  private static View colour(int i) {
    return colours().getChildAt(i).findViewById(R.id.colour_button);
  }

  private static void tap(View v) {
    assertTrue(v.performClick());
    AppStart.settle();
  }

  private static void button(int which) {
    assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick());
    AppStart.settle();
  }

  /** In the colour picker: slides red, green and blue to the fractions given, then OK. */
  private static void pick(float... rgb) {
    List<SeekBar> bars = new ArrayList<>();
    bars(ShadowDialog.getLatestDialog().getWindow().getDecorView(), bars);
    for (int i = 0; i < 3; i++) {
      slide(bars.get(i), rgb[i]);
    }
    button(DialogInterface.BUTTON_POSITIVE);
  }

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
    return vals.get(vals.size() - 1);
  }

  /** The strokes stored: each ends in a row flagged as its end. */
  private static int strokeEnds() {
    int n = 0;
    for (String f : column(StrokesTable.T, StrokesTable.T.FLAGS)) {
      n += (Integer.parseInt(f) & StrokesTable.END_STROKE_FLAG) != 0 ? 1 : 0;
    }
    return n;
  }
}
