/*
 * Launches the app on a fresh install and checks that the top screen is the account screen, whose
 * text offers the new-user choice.
 */
package com.zenrenex.tiles;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InstallRunner.class)
public class AppStartTest {
  @Test
  public void firstStartOpensTheAccountScreenOverTheMainScreen() throws Exception {
    AppStart.launch();
    Activity top = AppStart.waitFor(() -> AppStart.top() instanceof AuthenticatorActivity);
    assertTrue(AppStart.texts(), AppStart.texts().contains("I am a new user"));
  }
}
