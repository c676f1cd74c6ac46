/*
 * Opens InflikrActivity from the splash screen with a fade in place of the default transition. It
 * then finishes the splash so Back does not return to it.
 */
package kr.dratelio.activity;

import android.content.Intent;

class LaunchMainRunnable implements Runnable {
    final InflikrSplashActivity activity;

    LaunchMainRunnable(InflikrSplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, InflikrActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }
}
