/*
 * Activity that shows the bundled attribution page from app assets in a WebView, with the layout
 * and WebView id supplied by subclasses.
 */
package com.zenrenex.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public abstract class AttributionActivity extends Activity {

	private WebView myView;

	// activity calls
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayout());
		WebView wv = (WebView)findViewById(getAttribution());
		wv.loadUrl("file:///android_asset/pages/attribution.html");
	
	}
	
	// app settings
	protected abstract int getAttribution();
	protected abstract int getLayout();

}
