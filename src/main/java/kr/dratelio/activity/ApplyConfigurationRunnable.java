/*
 * Runnable that re-applies the activity's window flags, using the configuration read from its
 * resources at the moment it runs.
 */
package kr.dratelio.activity;

class ApplyConfigurationRunnable implements Runnable {
    final InflikrActivity activity;

    ApplyConfigurationRunnable(InflikrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.applyWindowFlags(activity.getResources().getConfiguration());
    }
}
