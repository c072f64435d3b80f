package com.zenrenex.tiles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zenrenex.tiles.server.TilesServer;

import java.io.InputStream;
import java.net.URL;

/** Test helper: uses the running app (see AppStart) as a person would, by its views and links. */
public final class Person {
  private Person() {
  }

  public static View view(int id) {
    View v = AppStart.top().findViewById(id);
    assertNotNull("no view " + id + " on " + AppStart.texts(), v);
    return v;
  }

  public static void type(int id, String text) {
    ((TextView) view(id)).setText(text);
    AppStart.settle();
  }

  public static Activity click(int id) {
    assertTrue(view(id).performClick());
    return AppStart.settle();
  }

  public static Activity menu(int itemId) {
    assertTrue(shadowOf(AppStart.top()).clickMenuItem(itemId));
    return AppStart.settle();
  }

  /** The newest mail to the address. */
  public static TilesServer.Mail mail(String to) {
    TilesServer.Mail last = null;
    for (TilesServer.Mail m : AppStart.server.outbox()) {
      if (m.to.equals(to)) {
        last = m;
      }
    }
    return last;
  }

  /** Opens a web link as a browser would. */
  public static void browse(String url) throws Exception {
    try (InputStream in = new URL(url).openStream()) {
      while (in.read() != -1) {
        // read the page
      }
    }
  }

  /** Opens a link into the app, as Android does for a tapped link that the app's filters match. */
  public static Activity openLink(String url) {
    AppStart.start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    return AppStart.settle();
  }

  /**
   * From the account screen of a first start: registers the address with the password (captcha
   * read from the server), confirms it through the mailed links and waits for the main screen.
   */
  public static Activity register(String email, String password) throws Exception {
    click(R.id.reg_tab_button);
    final int mails = AppStart.server.outbox().size();
    type(R.id.emailAddressVal, email);
    AppStart.waitFor(() -> AppStart.server.lastCaptchaText() != null
        && ((View) view(R.id.captchaVerify)).isEnabled());
    type(R.id.captchaAnswer, AppStart.server.lastCaptchaText());
    type(R.id.passwordVal, password);
    type(R.id.confirmPasswordVal, password);
    click(R.id.register);
    AppStart.waitFor(() -> AppStart.server.outbox().size() > mails);
    TilesServer.Mail m = mail(email);
    browse(m.link("http"));
    openLink(m.link(TilesServer.APP_SCHEME + ":"));
    return AppStart.waitFor(() -> AppStart.top() instanceof MainActivity);
  }

  /**
   * Taps the item of the options menu that the screen on top shows (on its action bar or in its
   * overflow), the menu's own item, as Android hands it on: items with an action view expand.
   */
  public static Activity tap(int itemId) {
    assertTrue(AppStart.top().getWindow()
        .performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, itemId, 0));
    return AppStart.settle();
  }
}
