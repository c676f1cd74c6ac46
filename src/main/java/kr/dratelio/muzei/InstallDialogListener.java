package kr.dratelio.muzei;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import kr.dratelio.InflikrApp;

/**
 * Opens Muzei's store page through the market scheme; this needs an app that handles market links.
 */
final class InstallDialogListener implements android.content.DialogInterface.OnClickListener {

    final Context context;

    InstallDialogListener(Context context) {
      this.context = context;
    }

    @Override
    public void onClick(final DialogInterface arg0, final int arg1) {
      // open play 
      InflikrApp.sendEvent("inflikr", "button", "muzei.install", null);
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.nurik.roman.muzei")));
      InflikrApp.onMuzeiInstallOpened();
    }
  }
