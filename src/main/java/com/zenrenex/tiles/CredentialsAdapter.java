/*
 * Supplies the three tabs of a pager (data protection, new install and change password), each as a
 * fresh fragment with a localised title.
 */
package com.zenrenex.tiles;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenrenex.util.Log;

public class CredentialsAdapter extends FragmentPagerAdapter {
    public static final String TAG = CredentialsAdapter.class.getName();

    private static final String ID_PREFIX = "android:switcher:";
    private static final int NUM_TABS = 3;
    public static final int DATA_PROTECTION_POS = 0;
    public static final int NEW_INSTALL_POS = 1;
    public static final int CHANGE_PASSWORD_POS = 2;

    private final Context mAct;

    public CredentialsAdapter(FragmentManager mgr, Context ctx) {
        super(mgr);
        mAct = ctx;
    }

    /**
     * Builds the tag that the support FragmentPagerAdapter gives the fragments it adds, so
     * findFragmentByTag can reach a tab; viewPagerId 5 and itemId 2 give "android:switcher:5:2".
     */
    public static String tabId2FragTag(int viewPagerId, int itemId) {
        return ID_PREFIX + viewPagerId + ":" + itemId;
    }

    @Override
    public Fragment getItem(int i) {
        // Positions outside the three constants log an error and return null.
        Fragment frag = null;
        switch(i) {
            case DATA_PROTECTION_POS:
                frag = new DataProtectionFragment();
                break;
            case NEW_INSTALL_POS:
                frag = new AuthenticatorFragment();
                break;
            case CHANGE_PASSWORD_POS:
                frag = new ChangePasswordFragment();
                break;
            default:
                Log.e(TAG, "unrecognised tab idx: " + i);
                break;
        }
        return frag;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An unknown position gives a null title.
        return position == NEW_INSTALL_POS ? mAct.getString(R.string.creating_account) : (
                position == CHANGE_PASSWORD_POS ? mAct.getString(R.string.change_password) : (
                        position == DATA_PROTECTION_POS ? mAct.getString(R.string.data_protection) : null));
    }

    @Override
    public int getCount() {
        // Must stay in step with the position constants used by getItem and getPageTitle.
        return NUM_TABS;
    }
}
