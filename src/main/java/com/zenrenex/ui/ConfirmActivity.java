/*
 * An Activity base that must also supply Confirmer's enabled flag and its doIt action.
 */
package com.zenrenex.ui;

import android.app.Activity;

public abstract class ConfirmActivity extends Activity implements Confirmer {
	
}
