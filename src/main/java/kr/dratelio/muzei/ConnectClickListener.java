/*
 * Starts the sign-in flow; the scheme passed is the one handleIntent in the settings activity
 * matches when the callback intent returns.
 */
package kr.dratelio.muzei;

import android.view.View;

import kr.dratelio.load.OAuthLaunchTask;

class ConnectClickListener implements View.OnClickListener {
  final InflikrMuzeiSettings settings;

  ConnectClickListener(final InflikrMuzeiSettings settings) {
    this.settings = settings;
  }

  @Override
  public void onClick(final View v) {
    new OAuthLaunchTask(settings, "inflikrmuzei").execute("muzei");
  }
}
