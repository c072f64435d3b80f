package com.zenrenex.tiles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zenrenex.captcha.CaptchaButton;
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
    submitRegistration(email, password);
    openLink(mail(email).link(TilesServer.APP_SCHEME + ":"));
    return AppStart.waitFor(() -> AppStart.top() instanceof MainActivity);
  }

  /** Fills in and sends the registration form, then opens the mailed confirmation page. */
  private static void submitRegistration(String email, String password) throws Exception {
    AppStart.waitFor(() -> AppStart.top() instanceof AuthenticatorActivity);
    click(R.id.reg_tab_button);
    type(R.id.emailAddressVal, email);
    AppStart.waitFor(() -> shownCaptcha() != null);
    type(R.id.captchaAnswer, shownCaptcha());
    type(R.id.passwordVal, password);
    type(R.id.confirmPasswordVal, password);
    final int mails = AppStart.server.outbox().size();
    click(R.id.register);
    AppStart.waitFor(() -> AppStart.server.outbox().size() > mails);
    browse(mail(email).link("http"));
  }

  /** The characters of the captcha picture that the account screen shows; null while none does. */
  public static String shownCaptcha() {
    Uri shown = ((CaptchaButton) view(R.id.captchaVerify)).captchaUri();
    return shown == null || !view(R.id.captchaVerify).isEnabled() ? null
        : AppStart.server.captchaText(Integer.parseInt(shown.getLastPathSegment()));
  }

  /** Presses the button of the dialog that shows (OK of an error dialog). */
  public static void ok() {
    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    assertTrue("no dialog on " + AppStart.texts(), d != null && d.isShowing());
    for (int b : new int[] {android.content.DialogInterface.BUTTON_POSITIVE,
        android.content.DialogInterface.BUTTON_NEUTRAL}) {
      View button = ((android.app.AlertDialog) d).getButton(b);
      if (button != null && button.getVisibility() == View.VISIBLE) {
        button.performClick();
        AppStart.settle();
        return;
      }
    }
    d.dismiss();
    AppStart.settle();
  }

  /** Taps the first link of a text view: links into the app open it, others open in a browser. */
  public static void tapLink(TextView v) throws Exception {
    android.text.style.URLSpan[] spans = ((android.text.Spanned) v.getText()).getSpans(0,
        v.getText().length(), android.text.style.URLSpan.class);
    assertTrue("no link in " + v.getText(), spans.length > 0);
    browse(spans[0].getURL());
  }

  /**
   * As register, but on the account screen on top wherever it came from; returns once that screen
   * has finished.
   */
  public static void registerHere(String email, String password) throws Exception {
    Activity screen = AppStart.top();
    submitRegistration(email, password);
    AppStart.waitFor(() -> screen.isFinishing() || screen.isDestroyed());
  }

  private static NotificationManager notifications() {
    return (NotificationManager) AppStart.top().getApplicationContext()
        .getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /** The notification of the id that shows, or null. */
  public static Notification notification(int id) {
    return shadowOf(notifications()).getNotification(id);
  }

  /**
   * Taps the notification of the id, as the system does: removes it if it cancels itself when
   * tapped, and sends its content intent.
   */
  public static Activity tapNotification(int id) {
    Notification n = notification(id);
    assertNotNull("no notification " + id, n);
    if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
      notifications().cancel(id);
    }
    AppStart.start(shadowOf(n.contentIntent).getSavedIntent());
    return AppStart.settle();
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

  /** From the main screen: the new-picture item, then the orientation dialog's button. */
  public static Activity newTile(int orientationButton) throws Exception {
    menu(R.id.new_pic);
    android.support.v4.app.DialogFragment f = (android.support.v4.app.DialogFragment)
        ((android.support.v4.app.FragmentActivity) AppStart.top())
            .getSupportFragmentManager().findFragmentByTag("orientation");
    assertTrue(f.getDialog().findViewById(orientationButton).performClick());
    return AppStart.waitFor(() -> AppStart.top() instanceof EditorActivity);
  }
}
