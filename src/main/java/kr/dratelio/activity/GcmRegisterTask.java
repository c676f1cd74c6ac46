/*
 * Registers the device with Google Cloud Messaging on a background thread. It creates the
 * activity's GCM client the first time it is needed. The returned registration ID is reported to
 * analytics and stored through the activity.
 */
package kr.dratelio.activity;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import kr.dratelio.InflikrApp;
import kr.dratelio.analytics.InflikrAnalytics;
import kr.dratelio.cache2.InflikrTask;

class GcmRegisterTask extends InflikrTask<String, Void, String> {
    final InflikrActivity activity;

    GcmRegisterTask(InflikrActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected String runInBackground(String... params) {
        try {
            if (activity.gcm == null) {
                activity.gcm = GoogleCloudMessaging.getInstance(activity);
            }
            activity.registrationId = activity.gcm.register("YOUR_GCM_SENDER_ID");
            InflikrAnalytics.getInstance().reportActivity(activity, activity.registrationId);
            // Persist the registration ID
            activity.storeRegistrationId(activity, activity.registrationId);
        } catch (IOException ex) {
            // On IOException the ID is neither reported nor stored. The method then returns
            // whatever registrationId the activity held before, which may be null.
            InflikrApp.reportException(ex);
        }
        return activity.registrationId;
    }

    @Override
    protected String getName() {
        return "registerInBackground";
    }
}
