package kr.dratelio.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes care of creating and managing a
 * partial wake lock for your app. It passes off the work of processing the GCM
 * message to an {@code IntentService}, while ensuring that the device does not go
 * back to sleep in the transition. The {@code IntentService} calls
 * {@code InflikrGcmBroadcastReceiver.completeWakefulIntent()} when it is ready to
 * release the wake lock.
 */
public class InflikrGcmBroadcastReceiver extends WakefulBroadcastReceiver {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Explicitly specify that InflikrGcmIntentService will handle the intent.
		final ComponentName comp = new ComponentName(context.getPackageName(), InflikrGcmIntentService.class.getName());

		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports success to the broadcast sender; the real handling happens later in the service,
		// so this result does not reflect whether the message was processed.
		setResultCode(Activity.RESULT_OK);
	}
}
