package com.zenrenex.tiles;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InstallRunner.class)
public class AccountJobsTest {
  @Test
  public void register() throws Exception {
    AppStart.launch();
    Activity main = Person.register("ann@example.org", "a long enough password");
    assertTrue(AppStart.texts(), main instanceof MainActivity);
  }
}
