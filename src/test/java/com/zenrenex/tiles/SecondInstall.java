package com.zenrenex.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenex.auth.Signer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A second install of the app beside AccountJobsTest's first (InstallRunner.install), pointed at
 * its server, with the account's e-mail and password as the properties tiles.email and
 * tiles.password.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondInstall {
  private final String mEmail = System.getProperty("tiles.email");
  private final String mPassword = System.getProperty("tiles.password");

  /** Logs in (after a wrong password, if tiles.wrongPassword is set): the keys come down. */
  @Test
  public void logIn() throws Exception {
    AppStart.launch();
    Activity auth = AppStart.waitFor(() -> AppStart.top() instanceof AuthenticatorActivity);
    if (System.getProperty("tiles.wrongPassword") != null) {
      logIn(mEmail, "not the password");
      AppStart.waitFor(() -> AppStart.texts().contains(auth.getString(R.string.incorrect_password)));
      Person.ok();
    }
    logIn(mEmail, mPassword);
    AppStart.waitFor(() -> AppStart.top() instanceof MainActivity);
    TilesPrefs prefs = new TilesPrefs(AppStart.top());
    assertEquals(System.getProperty("tiles.uuid"), prefs.getString(TilesPrefs.UUID));
    assertEquals(System.getProperty("tiles.pub"), prefs.getString(TilesPrefs.PUBLIC_KEY));
    assertTrue(keysPair(AppStart.top()));
  }

  /** Changes the password in the account screen's tab, then logs in with the new one. */
  @Test
  public void changePasswordThenLogIn() throws Exception {
    passwordTab();
    changePassword(System.getProperty("tiles.oldPassword"), mPassword);
    passwordChangedThenLogIn();
  }

  /** Asks for a reset link from the account screen, follows the mailed link, then logs in. */
  @Test
  public void resetPasswordThenLogIn() throws Exception {
    passwordTab();
    AppStart.settle();
    Person.tapLink(resetPrompt());
    Person.openLink(mailedLink());
    // the link's reset mode hides the old password
    AppStart.waitFor(() -> field(3).getVisibility() == View.GONE);
    ((TextView) field(4)).setText(mPassword);
    ((TextView) field(5)).setText(mPassword);
    AppStart.settle();
    save();
    passwordChangedThenLogIn();
  }

  /** From the start, the account screen's password tab with the e-mail filled in. */
  private void passwordTab() throws Exception {
    AppStart.launch();
    AppStart.waitFor(() -> AppStart.top() instanceof AuthenticatorActivity);
    Person.click(R.id.password_tab_button);
    ((TextView) field(1)).setText(mEmail);
  }

  /** Back on the log-in tab with the password changed: logs in with the new one. */
  private void passwordChangedThenLogIn() throws Exception {
    ViewPager pager = (ViewPager) Person.view(R.id.credentialsPager);
    AppStart.waitFor(() -> pager.getCurrentItem() == 1);
    assertEquals(AppStart.top().getString(R.string.password_changed),
        ShadowToast.getTextOfLatestToast());
    logIn(mEmail, mPassword);
    AppStart.waitFor(() -> AppStart.top() instanceof MainActivity);
    assertTrue(keysPair(AppStart.top()));
  }

  /** On the password screen on top: types the old and new password and saves. */
  static void changePassword(String oldPassword, String newPassword) {
    ((TextView) field(3)).setText(oldPassword);
    ((TextView) field(4)).setText(newPassword);
    ((TextView) field(5)).setText(newPassword);
    AppStart.settle();
    save();
  }

  /** The input at index i of the password screen (1 e-mail, 3 old, 4 new, 5 confirmation). */
  static View field(int i) {
    ViewGroup form = (ViewGroup) ((ViewGroup) Person.view(R.id.passwdScrollView)).getChildAt(0);
    return ((ViewGroup) form.getChildAt(0)).getChildAt(i);
  }

  private static TextView resetPrompt() {
    ViewGroup form = (ViewGroup) ((ViewGroup) Person.view(R.id.passwdScrollView)).getChildAt(0);
    return (TextView) ((ViewGroup) form.getChildAt(1)).getChildAt(1);
  }

  private static void save() {
    ViewGroup form = (ViewGroup) ((ViewGroup) Person.view(R.id.passwdScrollView)).getChildAt(0);
    assertTrue(((ViewGroup) form.getChildAt(1)).getChildAt(0).performClick());
    AppStart.settle();
  }

  /** On the account screen's log-in form: logs in. */
  private static void logIn(String email, String password) throws Exception {
    Person.click(R.id.reg_tab_button);
    if (((android.widget.CheckBox) Person.view(R.id.newUser)).isChecked()) {
      Person.view(R.id.newUser).performClick();
      AppStart.settle();
    }
    Person.type(R.id.emailAddressVal, email);
    Person.type(R.id.passwordVal, password);
    Person.click(R.id.login);
  }

  /** The newest link into the account screen's reset in the first install's outbox. */
  private static String mailedLink() throws Exception {
    String outbox;
    try (InputStream in = new URL(System.getProperty("tiles.server") + "/outbox").openStream()) {
      outbox = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Matcher m = Pattern.compile("tiles://com\\.zenrenex\\.tiles\\.authenticatoractivity/reset[^\"]*")
        .matcher(outbox);
    String link = null;
    while (m.find()) {
      link = m.group();
    }
    assertTrue(outbox, link != null);
    return link;
  }

  /** Whether the stored private key signs what the stored public key verifies. */
  static boolean keysPair(Context c) throws Exception {
    Signer.PrivateKey priv = Signer.PRIVATE_KEY_FACT.inst(
        new PrivatePrefs(c).getString(PrivatePrefs.PRIVATE_KEY));
    Signer.PublicKey pub = Signer.PUBLIC_KEY_FACT.inst(
        new TilesPrefs(c).getString(TilesPrefs.PUBLIC_KEY));
    return pub.verify(Signer.SIGNABLE_TEST, priv.sign(Signer.SIGNABLE_TEST));
  }
}
