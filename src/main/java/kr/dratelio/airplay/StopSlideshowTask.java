package kr.dratelio.airplay;

import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;

/**
 * Ends the slideshow on the executor. If a session is active, it clears the session's sent-key and
 * recent-asset records and POSTs /stop. Whatever happens, finally drops the chosen service and
 * credentials, so the next push needs a new device choice.
 */
public class StopSlideshowTask implements Runnable {
	final BonjourDiscovery owner;

	public StopSlideshowTask(BonjourDiscovery owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			if (owner.slideshowRunning && owner.requestFactory != null && owner.service != null) {
				// Cleared before the request, so even if /stop fails the next session starts with
				// the handshake.
				owner.slideshowRunning = false;
				owner.sentKeys.clear();
				owner.recentAssets.clear();
				HttpRequest request = owner.requestFactory.buildPostRequest(new GenericUrl(owner.service.getURL() + "/stop"), new EmptyContent());
				AppLogger.logDebug("InflikrBonjourDiscovery", "Stopping slideshow");
				HttpResponse response = request.execute();
				AppLogger.logDebug("InflikrBonjourDiscovery", "Stopping code : " + response.getStatusCode());
				response.disconnect();
			}
		} catch (HttpResponseException e) {
			// Error statuses are only logged; the finally block still ends the session.
			AppLogger.logDebug("InflikrBonjourDiscovery", "Stopping code : " + e.getStatusCode());
		} catch (IllegalStateException e) {
			InflikrApp.reportException(e);
		} catch (Exception e) {
			InflikrApp.reportException(e);
		} finally {
			owner.authorization = null;
			owner.password = null;
			owner.service = null;
		}
	}
}
