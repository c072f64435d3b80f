package com.zenrenex.tiles;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InstallRunner.class)
public class AppStartTest {
  @Test
  public void firstStartOpensTheAccountScreenOverTheMainScreen() throws Exception {
    Activity top = AppStart.launch();
    assertTrue(String.valueOf(top), top instanceof AuthenticatorActivity);
    assertTrue(AppStart.texts(), AppStart.texts().contains("I am a new user"));
  }
}
