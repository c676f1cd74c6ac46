package kr.dratelio.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.InflikrApplication;
import kr.dratelio.R;
import kr.dratelio.RemoteConfig;
import kr.dratelio.cache2.AppLogger;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code InflikrGcmBroadcastReceiver} (a
 * {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service
 * while the service does its work.
 * <p>
 * When the work is complete, the service completes its intent, which allows
 * the wake lock acquired by {@code InflikrGcmBroadcastReceiver} to be released.
 */
public class InflikrGcmIntentService extends IntentService {
	/**
	 * Constructor.
	 */
	public InflikrGcmIntentService() {
		// The name passed to IntentService labels its worker thread; intents are handled one at a
		// time on that thread.
		super(InflikrGcmIntentService.class.getSimpleName());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		try {
			final Bundle extras = intent.getExtras();
			final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			final String messageType = gcm.getMessageType(intent);

			// Send-error and deleted notices are ignored; only regular messages with non-empty
			// extras change state. The wakeful intent is still completed for every type.
			if (!extras.isEmpty()) {
				if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					if (!GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
						if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
							// A "config" extra takes priority: when present, any rating flag in
							// the same message is ignored.
							if (extras.getString("config") != null) {
								if (getApplicationContext() instanceof InflikrApplication) {
									((InflikrApplication) getApplicationContext()).queueAggregatedEvent("inflikr", "gcm", "config", 1L);
								}
								RemoteConfig.applyConfig(extras.getString("config"));
							} else {
								// Anything other than the exact lowercase string "true", including
								// a missing extra, means deactivate.
								final boolean activate = "true".equals(extras.getString("ratingActivated"));

								// Only a change of state is counted and applied, so repeated
								// identical pushes neither re-show the rate request nor queue
								// another event.
								if (activate != InflikrApp.isRatingActivated()) {
									if (getApplicationContext() instanceof InflikrApplication) {
										((InflikrApplication) getApplicationContext()).queueAggregatedEvent("inflikr", "gcm", "rating", 1L);
									}
									if (activate) {
										AppLogger.logDebug("InflikrGcmIntentService", "Activating rating");
										InflikrApp.showMessage(R.string.rateRequest, Level.INFO);
									}
									InflikrApp.setRatingActivated(this, activate);
								}
							}
							AppLogger.logDebug("InflikrGcmIntentService", "Received: " + extras.toString());
						}
					}
				}
			}
		} catch (final Exception e) {
			InflikrApp.reportException(e);
		} finally {
			// Runs on every path, so the wake lock taken by the receiver is released even when
			// handling throws.
			InflikrGcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
}
