/*
 * Checks the text that the two request encoders produce: a JSON body sent as a form entity, and a
 * query string.
 */
package com.zenrenex.net;

import static org.junit.Assert.assertEquals;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The request bodies and query strings that every server call is sent with. */
@RunWith(RobolectricTestRunner.class)
public class WrapperTest {
  @Test
  public void jsonGoesOutAsOneUtf8FormField() throws Exception {
    StringEntity body = new JSONWrapper().put("a", 1).put("n", "é").compose();
    // The whole JSON text is the form-encoded value of one field named data, with the non-ASCII
    // character written as its UTF-8 bytes.
    assertEquals("data=%7B%22a%22%3A1%2C%22n%22%3A%22%C3%A9%22%7D", EntityUtils.toString(body));
  }

  @Test
  public void queryKeepsRepeatedKeysAndEncodesSpaces() {
    // Both pairs of the repeated key stay, in put order, and the space becomes a plus sign.
    assertEquals("q=a+b&q=c", new NameValueWrapper().put("q", "a b").put("q", "c").compose());
  }
}
