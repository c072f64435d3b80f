package com.zenrenex.tiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenrenex.auth.Signer;
import com.zenrenex.util.BadCipherTextException;
import com.zenrenex.util.BadKeyException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The password-encrypted private key that registration stores and login decrypts. */
@RunWith(RobolectricTestRunner.class)
public class UserKeyTest {
  private static final Signer.PublicKey PUB = new Signer.PublicKey(new byte[32]);

  private static Signer.PrivateKey key() {
    byte[] b = new byte[64];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) (i * 7 + 1);
    }
    return new Signer.PrivateKey(b);
  }

  @Test
  public void privateKeyRoundTripsUnderThePassword() throws Exception {
    Signer.PrivateKey pri = key();
    String enc = User.encryptedPrivKey("correct horse", pri);
    // The server echoes it in WWW-Authenticate only in this alphabet.
    assertTrue(enc, enc.matches("[]=0-9a-zA-Z+/]+"));
    // as LoginTask and ChangePasswordTask decrypt it
    assertEquals(pri.compose(), new User("u", PUB, enc, "correct horse").privKey().compose());
    assertEquals(pri.compose(), ChangePasswordTask.decryptPrivate("correct horse", enc, "m").compose());
  }

  @Test
  public void wrongPasswordOrDamagedTextIsRefused() throws Exception {
    String enc = User.encryptedPrivKey("correct horse", key());
    try {
      new User("u", PUB, enc, "battery staple");
      fail("decrypted under a wrong password");
    } catch (BadKeyException expected) {
      // LoginTask shows "incorrect password" for this one.
    }
    try {
      new User("u", PUB, enc.substring(0, enc.lastIndexOf(']')), "correct horse");
      fail("decrypted a damaged text");
    } catch (BadCipherTextException expected) {
      // LoginTask shows "account locked" for this one.
    }
    try {
      ChangePasswordTask.decryptPrivate("battery staple", enc, "m");
      fail("decrypted under a wrong password");
    } catch (IncorrectPasswdException expected) {
    }
  }
}
