/*
 * Holds, in final fields, an inline page's HTML text, MIME type and charset, with accessors that
 * also give the MIME type and charset as strings.
 */
package com.zenrenex.tiles;

import java.nio.charset.Charset;

public class WebPage {
	private static final String TAG = WebPage.class.getName();

	private final String mContent;
	private final MimeType mMime;
	private final Charset mEncoding;

	public WebPage(final String content, final MimeType mime, final Charset enc) {
		mContent = content;
		mMime = mime;
		mEncoding = enc;
	}

	public String content() { return mContent; }

	public MimeType mimeType() { return mMime; }

	public String mimeString() { return mMime.toString(); }

	public Charset encoding() { return mEncoding; }
	public String encodingName() { return mEncoding.name(); }
}
