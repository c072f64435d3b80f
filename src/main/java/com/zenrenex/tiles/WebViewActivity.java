/*
 * Runs Features.init() before super.onCreate, then shows the web_view_activity layout.
 */
package com.zenrenex.tiles;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class WebViewActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Features.init(); // Feature management
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_activity);
    }
}
