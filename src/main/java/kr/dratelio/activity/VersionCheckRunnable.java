/*
 * Compares the installed version code with the minimum production version from remote config. It
 * shows the update dialog when the installed app is older.
 */
package kr.dratelio.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import kr.dratelio.InflikrApp;
import kr.dratelio.RemoteConfig;

class VersionCheckRunnable implements Runnable {
    final InflikrActivity activity;

    VersionCheckRunnable(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            int minimumVersion = RemoteConfig.getProdVersion();
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // A minimum of -1 skips the check. With a minimum of 42, version code 41 shows the
            // dialog and 42 does not.
            if (minimumVersion != -1 && info.versionCode < minimumVersion) {
                InflikrApp.showUpdateDialog();
            }
        } catch (PackageManager.NameNotFoundException e) {
            InflikrApp.reportException(e);
        }
    }
}
