/*
 * Edits a tile title on a preference screen and hands the new title back as the activity result.
 * The starting title comes from the launch Intent's TITLE extra, or from saved state after
 * recreation. A real change stores the title, updates the summary and sets RESULT_OK with the
 * title extra. onSaveInstanceState keeps the title and any result code, so a recreated activity
 * sets the same result again. Subclasses can supply a different preference XML and title key
 * through getPrefsRes and getTitleKey.
 */
package com.zenrenex.tiles;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.zenrenex.util.Log;
import com.zenrenex.util.Option;
import com.zenrenex.util.Rtu;

public class EditorPreferenceActivity extends PreferenceActivity {

  private static final String TAG = EditorPreferenceActivity.class.getName();

  public static final String TITLE = TAG+".tile_title";
  public static final String RESULT = TAG+".result";

  private String mTitle;
  /**
   * Stays empty until a change occurs. It then holds the result code so that the code can be saved
   * and replayed.
   */
  private Option<Integer> mResult = new Option();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {

      // This is the recreation path. A new activity instance has no result set, so a saved result
      // is applied again here.
      if (savedInstanceState != null) {

        // title
        if (savedInstanceState.containsKey(TITLE)) {
          mTitle = savedInstanceState.getString(TITLE);
        } else {
          Log.e(TAG, "onCreate. missing tile_id");
        }

        // result
        if (savedInstanceState.containsKey(RESULT)) {
          mResult = new Option(savedInstanceState.getInt(RESULT));
          // Only RESULT_OK carries the title extra; any other saved code is restored without data.
          if (mResult.val() == RESULT_OK) {
            Intent set = new Intent();
            set.putExtra(TITLE, mTitle);
            setResult(RESULT_OK, set);
          } else {
            setResult(mResult.val());
          }
        }


      } else {
        // title
        Bundle bundle = getIntent().getExtras();

        // With no extras the title stays null, and the summary is formatted with that null.
        mTitle = bundle != null ? bundle.getString(TITLE) : null;
      }

      addPreferencesFromResource(getPrefsRes());

      EditTextPreference titlePref = (EditTextPreference) findPreference(getString(getTitleKey()));

      titlePref.setSummary(getString(R.string.current_drawing_title, mTitle));
      titlePref.setText(mTitle);

      titlePref.setOnPreferenceChangeListener(
            new Preference.OnPreferenceChangeListener() {
              @Override
              public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false for unchanged text makes the preference keep its value and
                // leaves the result untouched.
                if (!Rtu.safeEq(newValue, mTitle)) {
                  mTitle = (String) newValue;
                  mResult = new Option(RESULT_OK);
                  ((EditTextPreference)preference).setSummary(
                        getString(R.string.current_drawing_title, mTitle)
                  );
                  Intent set = new Intent();
                  set.putExtra(TITLE, (String) newValue);
                  setResult(RESULT_OK, set);
                  return true;
                }
                return false;
              }
            }
      );
    } catch (Exception e) {
      // Any failure here, such as a missing preference, is only logged, and the screen may be left
      // partly set up.
      Log.e(TAG, e, "possibly failed to find arg");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // A null title is not saved, so the restore path logs it as missing.
    if (mTitle != null) {
      outState.putString(TITLE, mTitle);
    }
    if (mResult.hasVal()) {
      outState.putInt(RESULT, mResult.val());
    }
    super.onSaveInstanceState(outState);
  }

  protected int getPrefsRes() {
    return R.xml.editor_activity_preferences;
  }

  protected int getTitleKey() {
    return R.string.set_tile_name;
  }
}
