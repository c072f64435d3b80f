/*
 * Walks one registered install from screen to screen, reaching each by a menu item, dialog or
 * intent, and stops at the end of the walk. on() checks that the activity is the expected class
 * and that each listed view is shown. preferences() also checks that the named preference exists
 * and that its list has rows. Back steps return to the main screen between branches, so each menu
 * call acts on that screen.
 */
package com.zenrenex.tiles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.webkit.WebView;

import com.zenrenex.ui.FileChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Each screen of the manifest opens with its views, by the app's own way to it where it has one. */
@RunWith(InstallRunner.class)
public class ScreensTest {
  @Test
  public void eachScreenOpensWithItsViews() throws Exception {
    on(AppStart.launch(), AuthenticatorActivity.class, R.id.credentialsPager, R.id.register);
    on(Person.register("ann@example.org", "a long enough password"), MainActivity.class,
        R.id.all_thumbs, R.id.synctime);
    // Preference screens are identified by the key string of one of their preferences.
    preferences(Person.menu(R.id.user_settings), MainPreferenceActivity.class, R.string.set_username);
    AppStart.back();
    on(Person.newTile(R.id.portrait), EditorActivity.class, R.id.pic_layout);
    preferences(Person.menu(R.id.settings), EditorPreferenceActivity.class, R.string.set_tile_name);
    AppStart.back();
    AppStart.back();
    Person.menu(R.id.backup);
    on(AppStart.answerPermissions(true), FileChooser.class, R.id.path, android.R.id.list,
        R.id.fdButtonNew);
    AppStart.back();
    // News is announced to this install's own UUID, so the news menu finds it and shows it in a
    // web view.
    AppStart.server.announceToUser(new TilesPrefs(AppStart.top()).getString(TilesPrefs.UUID),
        "<p>News of the tiles</p>");
    Person.menu(R.id.news);
    on(AppStart.waitFor(() -> AppStart.top() instanceof WebViewActivity), WebViewActivity.class,
        R.id.web_view_fragment);
    WebView page = (WebView) Person.view(R.id.web_view_fragment);
    assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("News of the tiles"));
    AppStart.back();
    // nothing in the app starts ChangePasswordActivity; links from the server's mails do
    on(AppStart.start(new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)),
        ChangePasswordActivity.class, R.id.passwdScrollView, R.id.cpLogin, R.id.cpOldPassword);
  }

  private static void on(Activity a, Class<? extends Activity> screen, int... views) {
    // On failure the message names the activity that was on top instead.
    assertTrue(String.valueOf(a), screen.isInstance(a));
    for (int id : views) {
      assertTrue(AppStart.texts(), Person.view(id).isShown());
    }
  }

  private static void preferences(Activity a, Class<? extends Activity> screen, int key) {
    on(a, screen);
    assertNotNull(((PreferenceActivity) a).findPreference(a.getString(key)));
    // A positive child count means the preference list has laid out rows.
    assertTrue(((PreferenceActivity) a).getListView().getChildCount() > 0);
  }
}
