/*
 * Each test drives the app through its account screens with Person's calls, while AppStart acts as
 * the Android host and runs the local test server. AppStart.settle and waitFor run the looper,
 * services, jobs and activity starts between steps. AppStart.texts, passed to most assertions as
 * their message, shows on failure what the screen said. Tests that need a second device call
 * InstallRunner.install with key=value settings. Among them is tiles.server set to this server's
 * root, so AppStart.launch in that install starts no server of its own and uses the accounts made
 * here.
 */
package com.zenrenex.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;

import com.zenrenex.tiles.sync.AuthenticatorService;
import com.zenrenex.tiles.tables.UsersTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(InstallRunner.class)
public class AccountJobsTest {
  static final String ANN = "ann@example.org";
  /**
   * At 22 characters it passes the length check that registerWithMistakes fails with a 9-character
   * password.
   */
  static final String PASSWORD = "a long enough password";

  @Test
  public void register() throws Exception {
    AppStart.launch();
    Activity main = Person.register(ANN, PASSWORD);
    // With the texts as the message, a failure shows which screen was reached instead.
    assertTrue(AppStart.texts(), main instanceof MainActivity);
  }

  @Test
  public void readDataProtectionAndSwitchTabs() throws Exception {
    Activity auth = AppStart.launch();
    assertTrue(AppStart.texts(), auth instanceof AuthenticatorActivity);
    ViewPager pager = (ViewPager) Person.view(R.id.credentialsPager);
    // launch returns the activity on top once the app has settled; with no account yet that is the
    // account screen, with its pager on page 0.
    assertEquals(0, pager.getCurrentItem());
    WebView viewer = (WebView) Person.view(R.id.viewer);
    String url = shadowOf(viewer).getLastLoadedUrl();
    // getLastLoadedUrl gives the URL the WebView was told to load; it must be the resource root
    // with this query and fragment filled in.
    assertEquals(auth.getString(R.string.viewer_url_root, "?hide=dp_header&top=gdpr_content#gdpr"), url);
    // the page comes with a certificate of an issuer the phone does not trust: the load stops
    KeyStore cacerts = KeyStore.getInstance(
        new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
    // KeyStore.getInstance(File, char[]) opens the JDK's own trust store with no password, since
    // only certificates are read; the first alias's certificate is just some certificate for the
    // SslError to carry.
    X509Certificate cert = (X509Certificate) cacerts.getCertificate(cacerts.aliases().nextElement());
    // The handler records each call in order, so the single-element list below also proves that
    // proceed was never called.
    List<String> answers = new ArrayList<>();
    shadowOf(viewer).getWebViewClient().onReceivedSslError(viewer, new SslErrorHandler() {
      @Override
      public void proceed() {
        answers.add("proceed");
      }

      @Override
      public void cancel() {
        answers.add("cancel");
      }
    }, new SslError(SslError.SSL_UNTRUSTED, cert));
    assertEquals(Arrays.asList("cancel"), answers);
    Person.click(R.id.reg_tab_button);
    // The registration tab button moves the pager to page 1, and the password tab button to page
    // 2.
    assertEquals(1, pager.getCurrentItem());
    pager.setCurrentItem(0);
    // Going back to page 0 and settling first makes the second click start from the same page as
    // the first.
    AppStart.settle();
    Person.click(R.id.password_tab_button);
    assertEquals(2, pager.getCurrentItem());
  }

  /** Each mistake the account screen checks shows its message; nobody registers till none is left. */
  @Test
  public void registerWithMistakes() throws Exception {
    // Each seen() call below asserts that a dialog shows the expected message and then answers it,
    // so the next input meets no dialog over the screen.
    Activity auth = AppStart.launch();
    Person.click(R.id.reg_tab_button);
    Person.type(R.id.emailAddressVal, "bob@example");
    Person.click(R.id.register);
    seen(auth.getString(R.string.invalid_email));
    Person.type(R.id.emailAddressVal, "bob@example.org");
    // The captcha is awaited before the passwords are typed; waitFor fails after 30 s with the
    // screen's texts.
    AppStart.waitFor(() -> Person.shownCaptcha() != null);
    Person.type(R.id.passwordVal, "too short");
    Person.type(R.id.confirmPasswordVal, "too short");
    Person.click(R.id.register);
    // The message is formatted with 12, and "too short" has 9 characters; the next try appends "!"
    // to the confirmation alone, so only the match check fails.
    seen(auth.getString(R.string.passwd_too_short, 12));
    Person.type(R.id.passwordVal, PASSWORD);
    Person.type(R.id.confirmPasswordVal, PASSWORD + "!");
    Person.click(R.id.register);
    seen(auth.getString(R.string.non_matching_passwds));
    Person.type(R.id.confirmPasswordVal, PASSWORD);
    Person.click(R.id.register);
    // Email and passwords now pass, and no captcha answer has been typed, so the captcha prompt
    // shows.
    seen(auth.getString(R.string.captchaPrompt));
    // a wrong answer: the server makes a new captcha, which the screen shows in place of the old
    String first = Person.shownCaptcha();
    // The guess always differs from the shown text, so it is wrong for any captcha; later the
    // shown text itself is typed as the right answer.
    Person.type(R.id.captchaAnswer, first.equals("AAAAAAAA") ? "BBBBBBBB" : "AAAAAAAA");
    Person.click(R.id.register);
    // The wait needs both a new captcha and the register button enabled again, so the next answer
    // is not typed into a screen that is still busy.
    AppStart.waitFor(() -> !first.equals(Person.shownCaptcha())
        && Person.view(R.id.register).isEnabled());
    assertTrue(AppStart.texts(), AppStart.texts().contains(auth.getString(R.string.captchaLabel)));
    // A rejected captcha must not have made the server send any mail.
    assertTrue(AppStart.server.outbox().isEmpty());
    // the right answer, and at once a link into the app, before the app has the server's answer
    Person.type(R.id.captchaAnswer, Person.shownCaptcha());
    // performClick runs the click listener at once and returns true when there is one; no settle
    // or waitFor runs before openLink.
    assertTrue(Person.view(R.id.register).performClick());
    Person.openLink("tiles://com.zenrenex.tiles.authenticatoractivity/data_protection");
    // the registration goes on: the mailed links confirm it
    AppStart.waitFor(() -> Person.mail("bob@example.org") != null);
    // The mailed http link is browsed and the mailed tiles: link opened in the app; the test
    // passes once MainActivity is on top.
    Person.browse(Person.mail("bob@example.org").link("http"));
    Person.openLink(Person.mail("bob@example.org").link("tiles:"));
    AppStart.waitFor(() -> AppStart.top() instanceof MainActivity);
  }

  private static void seen(String message) {
    // AppStart.texts adds "[dialog]" only while the latest dialog is showing, so both checks
    // together require the message alongside a shown dialog.
    assertTrue(AppStart.texts(), AppStart.texts().contains("[dialog]")
        && AppStart.texts().contains(message));
    Person.ok();
  }

  @Test
  public void logInOnSecondInstall() throws Exception {
    AppStart.launch();
    Person.register(ANN, PASSWORD);
    TilesPrefs prefs = new TilesPrefs(AppStart.top());
    // Besides the server's root and the credentials, the second install is handed this install's
    // UUID and public key from its prefs, and tiles.wrongPassword=1.
    InstallRunner.install(SecondInstall.class, "logIn", "tiles.server=" + AppStart.server.root(),
        "tiles.email=" + ANN, "tiles.password=" + PASSWORD, "tiles.wrongPassword=1",
        "tiles.uuid=" + prefs.getString(TilesPrefs.UUID),
        "tiles.pub=" + prefs.getString(TilesPrefs.PUBLIC_KEY));
  }

  @Test
  public void changePassword() throws Exception {
    Activity main = AppStart.launch();
    main = Person.register(ANN, PASSWORD);
    TilesPrefs prefs = new TilesPrefs(main);
    // The key is read before the change so that it can be compared afterwards.
    String pub = prefs.getString(TilesPrefs.PUBLIC_KEY);
    Activity change = AppStart.start(new Intent(main, ChangePasswordActivity.class));
    AppStart.settle();
    String second = "a second long password";
    // Called here, in this install, with the password screen on top; a wrong old password must
    // give change_password_error filled with incorrect_old_password.
    SecondInstall.changePassword("not the password", second);
    seen(change.getString(R.string.change_password_error,
        change.getString(R.string.incorrect_old_password)));
    SecondInstall.changePassword(PASSWORD, second);
    AppStart.waitFor(() -> AppStart.top() instanceof MainActivity);
    assertNotEquals(pub, prefs.getString(TilesPrefs.PUBLIC_KEY));
    assertEquals(prefs.getString(TilesPrefs.PUBLIC_KEY), AppStart.server.userPublicKey(ANN));
    // After a good change, this install holds a new public key, the server holds the same key for
    // the login, and keysPair(main) must hold.
    assertTrue(SecondInstall.keysPair(main));
    // a reset link for another login (bob@example.org) while the password screen shows: its error
    // shows over the screen, and OK closes the screen
    change = AppStart.start(new Intent(main, ChangePasswordActivity.class));
    AppStart.settle();
    Person.openLink("tiles://com.zenrenex.tiles.changepasswordactivity/reset?id=1&nonce=0&user_id=0"
        + "&login64=Ym9iQGV4YW1wbGUub3Jn");
    // top() is still the same activity object, so the link put no new screen over it before the
    // dialog; after OK, MainActivity must be on top again.
    assertTrue(AppStart.texts(), AppStart.top() == change);
    seen(change.getString(R.string.loginMismatch));
    assertTrue(AppStart.texts(), AppStart.top() instanceof MainActivity);
    // on another install, not logged in: the account screen's tab, then a log-in with the new one
    InstallRunner.install(SecondInstall.class, "changePasswordThenLogIn",
        "tiles.server=" + AppStart.server.root(), "tiles.email=" + ANN,
        "tiles.oldPassword=" + second, "tiles.password=" + "a third long password");
    // This install still holds the key made for the second password, so once the other install has
    // changed the password, the server's key for the login must differ from it.
    assertNotEquals(prefs.getString(TilesPrefs.PUBLIC_KEY), AppStart.server.userPublicKey(ANN));
  }

  @Test
  public void resetForgottenPassword() throws Exception {
    AppStart.launch();
    Person.register(ANN, PASSWORD);
    String pub = AppStart.server.userPublicKey(ANN);
    InstallRunner.install(SecondInstall.class, "resetPasswordThenLogIn",
        "tiles.server=" + AppStart.server.root(), "tiles.email=" + ANN,
        "tiles.password=" + "a new long password");
    // The server's key, read before the reset, must have changed once the second install has reset
    // the password and logged in.
    assertNotEquals(pub, AppStart.server.userPublicKey(ANN));
  }

  /** Android's account settings add the account through the app's authenticator service. */
  @Test
  public void addAccountFromSettings() throws Exception {
    AppStart.launch();
    AppStart.back();
    // Back finishes the launcher activity and settle pops it, so no activity is left when the
    // account settings call in.
    assertEquals(null, AppStart.top());
    // the caller is Android's account manager, which holds this permission
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
    // The binder comes from the service's onBind for the authenticator action, and asInterface
    // wraps it in the authenticator interface.
    IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(
        Robolectric.buildService(AuthenticatorService.class).create().get().onBind(
            new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
    List<Bundle> answers = new ArrayList<>();
    // Every callback adds one Bundle: an empty one for onRequestContinued, or one holding only the
    // message for onError. All answers therefore land in one list in call order, and each check
    // below reads the newest.
    IAccountAuthenticatorResponse.Stub response = new IAccountAuthenticatorResponse.Stub() {
      @Override
      public void onResult(Bundle value) {
        answers.add(value);
      }

      @Override
      public void onRequestContinued() {
        answers.add(new Bundle());
      }

      @Override
      public void onError(int errorCode, String errorMessage) {
        Bundle b = new Bundle();
        b.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
        answers.add(b);
      }
    };
    auth.addAccount(response, "com.zenrenex.tiles", null, null, new Bundle());
    // The first answer carries the account screen's intent under KEY_INTENT; removing it leaves
    // the list to the later answers.
    Intent screen = answers.remove(0).getParcelable(AccountManager.KEY_INTENT);
    // Android requires this flag for starts from outside an activity; in AppStart.start it also
    // means a new activity is built even when one of the same class is on top.
    screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    assertTrue(AppStart.start(screen) instanceof AuthenticatorActivity);
    AppStart.settle();
    // Registration happens on the screen that addAccount's intent opened.
    Person.registerHere(ANN, PASSWORD);
    String uuid = new TilesPrefs(RuntimeEnvironment.getApplication()).getString(TilesPrefs.UUID);
    Account account = new Account(uuid, "com.zenrenex.tiles");
    // The account's name is the UUID from the app's prefs and its type is the package name; it
    // must be the first account of that type.
    assertEquals(account, AccountManager.get(RuntimeEnvironment.getApplication())
        .getAccountsByType("com.zenrenex.tiles")[0]);
    // Once registered, the pending addAccount call gets its result, naming the account by the
    // UUID.
    assertEquals(uuid, answers.get(answers.size() - 1).getString(AccountManager.KEY_ACCOUNT_NAME));
    auth.getAuthToken(response, account, "com.zenrenex.tiles", new Bundle());
    // For the registered account, the auth token is the UUID itself.
    assertEquals(uuid, answers.get(answers.size() - 1).getString(AccountManager.KEY_AUTHTOKEN));
    auth.getAuthToken(response, new Account("nobody", "com.zenrenex.tiles"), "com.zenrenex.tiles",
        new Bundle());
    // An account name the app does not know gets an error whose message is the no_password string.
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_password),
        answers.get(answers.size() - 1).getString(AccountManager.KEY_ERROR_MESSAGE));
  }

  @Test
  public void setPublicAlias() throws Exception {
    AppStart.launch();
    Activity main = Person.register(ANN, PASSWORD);
    Activity prefs = Person.menu(R.id.user_settings);
    assertTrue(AppStart.texts(), prefs instanceof MainPreferenceActivity);
    ListView list = prefs.findViewById(android.R.id.list);
    // Clicking the first list item must open an AlertDialog holding android.R.id.edit, which the
    // cast and lookup below rely on.
    list.performItemClick(list.getChildAt(0), 0, 0);
    AppStart.settle();
    android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    ((android.widget.EditText) d.findViewById(android.R.id.edit)).setText("Annie");
    Person.ok();
    // After OK, the settings screen shows the new alias in the current_alias text.
    assertTrue(AppStart.texts(), AppStart.texts().contains(prefs.getString(R.string.current_alias, "Annie")));
    AppStart.back();
    String uuid = new TilesPrefs(main).getString(TilesPrefs.UUID);
    // After back, the alias must reach the server, which is asked by the UUID, before the local
    // table is checked.
    AppStart.waitFor(() -> "Annie".equals(AppStart.server.alias(uuid)));
    // The provider query picks the alias column of the row whose user id is the UUID;
    // try-with-resources closes the cursor.
    try (Cursor c = main.getContentResolver().query(UsersTable.T.getUri(),
        new String[] {UsersTable.T.ALIAS.s()}, UsersTable.T.USER_ID + "=?", new String[] {uuid}, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("Annie", c.getString(0));
    }
  }
}
