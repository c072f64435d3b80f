/*
 * Preference screen for editing an alias, which is handed back to the caller as the activity
 * result. After recreation the alias comes from saved state, otherwise from the launching intent's
 * extras, and onSaveInstanceState saves it again. Editing the alias preference updates the field,
 * its summary and the result intent. Subclasses can swap the preference XML and the alias key
 * through getPrefsRes and getAliasKey.
 */
package com.zenrenex.tiles;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.zenrenex.util.Log;
import com.zenrenex.util.Rtu;

public class MainPreferenceActivity extends PreferenceActivity {

    private final static String TAG = MainPreferenceActivity.class.getName();
    public final static String ALIAS = TAG + ".alias";

    private String mAlias;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        try {
            // Saved state takes priority over the intent, so an alias edited before recreation is
            // not replaced by the original extra.
            if (savedInstance != null) {
                if (savedInstance.containsKey(ALIAS)) {
                    mAlias = savedInstance.getString(ALIAS);
                } else {
                    Log.e(TAG, "onCreate. missing tile_id");
                }
            } else {
                // now here I cannot always expect the extras to be there
                Bundle extras =  getIntent().getExtras();
                // When there are no extras the alias stays null, and the summary then shows the
                // no-username text.
                mAlias = extras != null ? extras.getString(ALIAS) : null;
            }

            addPreferencesFromResource(getPrefsRes());

            EditTextPreference usernamePreference = (EditTextPreference) findPreference(getString(getAliasKey()));
            usernamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // An unchanged value returns false, so the preference does not store it and no
                    // result is set. For example, entering "abc" again when the alias is already
                    // "abc" changes nothing.
                    if(!Rtu.safeEq(newValue, mAlias)) {
                        mAlias = (String) newValue;
                        setSummary((EditTextPreference) preference);

                        updateResult();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // The preference shows the alias passed in rather than any value it stored before.
            usernamePreference.setText(mAlias);
            setSummary(usernamePreference);
        } catch (Exception e) {
            // Any failure, such as the alias preference not being found, is only logged and leaves
            // the screen partly set up.
            Log.e(TAG, e, "possibly failed to find arg");
        }
    }

    private void setSummary(EditTextPreference usernamePreference) {
        if(mAlias == null) {
            usernamePreference.setSummary(getString(R.string.no_username));
        } else {
            usernamePreference.setSummary(getString(R.string.current_alias, mAlias));
        }
    }

    protected void updateResult() {
        // set intent result.
        Intent result = new Intent();
        // The result is set only after a real change. If the alias is never edited, the caller
        // gets the activity's default cancelled result.
        result.putExtra(ALIAS, mAlias);
        setResult(RESULT_OK, result);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ALIAS, mAlias);
    }

    protected int getAliasKey() {
        return R.string.set_username;
    }

    protected int getPrefsRes() {
        return R.xml.main_activity_preferences;
    }


}
