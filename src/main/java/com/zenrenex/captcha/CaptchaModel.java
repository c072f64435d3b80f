/*
 * Async source of captcha ids and of each id's image bytes.
 */
package com.zenrenex.captcha;

import android.net.Uri;

import org.jdeferred.Promise;

public interface CaptchaModel {
    Promise<Uri, Exception, Void> generate();

    Promise<byte[], Exception, Void> retrieve(Uri captchaId);
}
