/*
 * Contract that supplies the captcha factory for a CaptchaButton and sends text and a P payload
 * for a captcha uri.
 */
package com.zenrenex.captcha;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.zenrenex.util.AsyncFactory;
import com.zenrenex.util.Ii;

import org.jdeferred.Promise;

public interface CaptchaManager<P> {
    AsyncFactory<Ii<Resources, Integer>, Ii<Uri, BitmapDrawable>, Ii<Integer, ? extends Exception>, Void> factory();

    Promise<Uri, Exception, Void> send(Uri uri, String text, P payload);
}
