/*
 * Runs as a second install that SyncJobsTest starts through InstallRunner.install, receiving the
 * tile id in the tiles.tile property. It logs in as the user SyncJobsTest registered, waits for
 * that tile to arrive with strokes and a thumbnail, deletes it locally, then requests a sync.
 */
package com.zenrenex.tiles;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;

import com.zenrenex.tiles.tables.StrokesTable;
import com.zenrenex.tiles.tables.ThumbnailsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A second install of the first one's user (InstallRunner.install), given tiles.tile. */
@RunWith(RobolectricTestRunner.class)
public class SyncInstall {
  @Test
  public void logInGetsTileAndDeletesIt() throws Exception {
    String tile = System.getProperty("tiles.tile");
    AppStart.launch();
    AppStart.waitFor(() -> AppStart.top() instanceof AuthenticatorActivity);
    // Unchecking newUser next makes the form log in to the existing account instead of registering
    // one.
    Person.click(R.id.reg_tab_button);
    ((CheckBox) Person.view(R.id.newUser)).setChecked(false);
    Person.type(R.id.emailAddressVal, SyncJobsTest.EMAIL);
    Person.type(R.id.passwordVal, SyncJobsTest.PASSWORD);
    Person.click(R.id.login);
    // The row checks below run only once the tile is present locally.
    AppStart.waitFor(() -> AppStart.top() instanceof MainActivity
        && SyncJobsTest.localTiles().contains(tile));
    assertFalse(SyncJobsTest.rows(StrokesTable.T.getUri(), tile).isEmpty());
    assertFalse(SyncJobsTest.rows(ThumbnailsTable.T.getUri(), tile).isEmpty());
    Person.click(R.id.wip_del);
    SyncJobsTest.press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(SyncJobsTest.localTiles().isEmpty());
    // Read before requesting the sync, so the wait below ends only when a later sync finishes
    // after the deletion.
    long synced = new TilesPrefs(SyncJobsTest.app()).getLong(TilesPrefs.LAST_SYNCED);
    Person.menu(R.id.request_sync);
    AppStart.waitFor(() ->
        new TilesPrefs(SyncJobsTest.app()).getLong(TilesPrefs.LAST_SYNCED) > synced);
  }
}
