/*
 * Shows the data-protection viewer layout and wires its three buttons. Two of them ask the host
 * activity to switch tabs by sending a local CHANGE_TAB broadcast carrying a tab position. The
 * third calls load on the page's WebView again. The static helpers let callers check whether an
 * incoming Intent's data URI points at this page.
 */
package com.zenrenex.tiles;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.zenrenex.util.Rtu;

public class DataProtectionFragment extends ViewFragment {

  public static final String DATA_PROTECTION_PATH = "/data_protection";

  public static final String TAG = DataProtectionFragment.class.getName();

  public DataProtectionFragment() {
    this.setLayout(R.layout.data_protection_viewer);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The button and WebView lookups below go through mRootView, not the returned root, so this
    // call has to come first.
    View root = super.onCreateView(inflater, container, savedInstanceState);

    Button regTab = (Button) mRootView.findViewById(R.id.reg_tab_button);
    regTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The tab switch is requested by a local broadcast rather than by calling the activity,
        // and the target position travels in the TAB_POS extra.
        Intent intent = new Intent(AuthenticatorActivity.CHANGE_TAB);
        intent.putExtra(AuthenticatorActivity.TAB_POS, CredentialsAdapter.NEW_INSTALL_POS);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
      }
    });

    // Declared final so that the reload listener below can capture it.
    final WebView viewer = (WebView) mRootView.findViewById(R.id.viewer);

    Button reload = (Button) mRootView.findViewById(R.id.reload_button);
    reload.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Rtu.toast(getActivity(), getString(R.string.attempting_reload));
        load(viewer);
      }
    });

    Button passwordTab = (Button) mRootView.findViewById(R.id.password_tab_button);
    passwordTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(AuthenticatorActivity.CHANGE_TAB);
        intent.putExtra(AuthenticatorActivity.TAB_POS, CredentialsAdapter.CHANGE_PASSWORD_POS);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
      }
    });

    return root;
  }

  public static boolean dataProtectionMatches(String host, String path) {
    // The constant sits on the left of equals, so a null host or path gives false instead of
    // throwing. The match is exact and case-sensitive: with the right host, a path of
    // "/data_protection" matches but "/data_protection/" does not.
    return "com.zenrenex.tiles.authenticatoractivity".equals(host)
          && DATA_PROTECTION_PATH.equals(path);
  }
  public static boolean dataProtectionIntent(Intent intent) {
    // An Intent with no data URI is treated as a non-match.
    Uri uri = intent.getData();
    return uri != null && dataProtectionMatches(uri.getHost(), uri.getPath());
  }
}
