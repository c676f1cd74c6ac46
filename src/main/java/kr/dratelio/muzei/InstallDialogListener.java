package kr.dratelio.muzei;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;

/**
 * Opens Muzei's store page through the market scheme; without an app that handles market links the
 * user is told the store could not be opened.
 */
final class InstallDialogListener implements android.content.DialogInterface.OnClickListener {

    final Context context;

    InstallDialogListener(Context context) {
      this.context = context;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
      // open play 
      InflikrApp.sendEvent("inflikr", "button", "muzei.install", null);
      try {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.nurik.roman.muzei")));
        InflikrApp.onMuzeiInstallOpened();
      } catch (ActivityNotFoundException e) {
        InflikrApp.showMessage(R.string.storeLaunchProblem, Level.INFO);
      }
    }
  }
