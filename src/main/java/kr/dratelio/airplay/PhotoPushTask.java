/*
 * Sends one bitmap to the chosen receiver on the executor. The first push of a session performs
 * the handshake (server-info, slideshow-features and an asynchronous reverse upgrade request kept
 * in the owner) and marks the slideshow running. Every push then encodes the bitmap as JPEG and
 * PUTs it to /photo, keyed by the photo id. A 401 stores an authorization value and shows a
 * message. A connect failure or other error clears the chosen service, so pushPhoto drops later
 * photos until the user picks a device again.
 */
package kr.dratelio.airplay;

import android.graphics.Bitmap;
import android.view.Gravity;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.EmptyContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponseException;
import com.googlecode.lantevel.photos.Photo;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.cache2.AppLogger;

public class PhotoPushTask implements Runnable {
	private final Bitmap bitmap;
	private final Photo photo;
	final BonjourDiscovery owner;
	private final int gravity;

	public PhotoPushTask(BonjourDiscovery owner, Bitmap bitmap, Photo photo, int gravity) {
		this.owner = owner;
		this.bitmap = bitmap;
		this.photo = photo;
		this.gravity = gravity;
	}

	@Override
	public void run() {
		try {
			String transition = null;
			// LEFT maps to SlideRight and RIGHT to SlideLeft; any other gravity, such as CENTER
			// from the chooser, sends no transition header.
			if (gravity == Gravity.LEFT) {
				transition = "SlideRight";
			} else if (gravity == Gravity.RIGHT) {
				transition = "SlideLeft";
			}

			// The handshake runs once per session; the single-thread executor keeps two pushes
			// from both seeing false.
			if (!owner.slideshowRunning) {
				HttpRequest request = owner.requestFactory.buildGetRequest(new GenericUrl(owner.service.getURL() + "/server-info"));
				AppLogger.logDebug("InflikrBonjourDiscovery", "Server info");
				// Only the status is logged; a non-success status raises HttpResponseException,
				// which is handled below.
				AppLogger.logDebug("InflikrBonjourDiscovery", "Server info : " + request.execute().getStatusCode());
				request = owner.requestFactory.buildGetRequest(new GenericUrl(owner.service.getURL() + "/slideshow-features"));
				AppLogger.logDebug("InflikrBonjourDiscovery", "Starting slideshow");
				AppLogger.logDebug("InflikrBonjourDiscovery", "Starting slideshow : " + request.execute().getStatusCode());

				request = owner.requestFactory.buildPostRequest(new GenericUrl(owner.service.getURL() + "/reverse"), new EmptyContent());
				request.getHeaders().getUnknownKeys().put("Connection", "Upgrade");
				request.getHeaders().getUnknownKeys().put("Upgrade", "PTTH/1.0");
				request.getHeaders().getUnknownKeys().put("X-Apple-Purpose", "event");
				AppLogger.logDebug("InflikrBonjourDiscovery", "Reverse");
				// The reverse request runs on its own executor, and its future is stored, not
				// awaited, so the push continues at once.
				owner.reverseFuture = request.executeAsync(BonjourDiscovery.reverseExecutor);

				// Set only after all three handshake requests succeed; a failure earlier leaves it
				// false, so the next push retries the handshake.
				owner.slideshowRunning = true;

			}
			ByteArrayOutputStream thumbnailByteArrayOutputStream = new ByteArrayOutputStream();
			// JPEG at quality 80 of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, thumbnailByteArrayOutputStream);
			byte[] content = thumbnailByteArrayOutputStream.toByteArray();

			HttpRequest request = owner.requestFactory.buildPutRequest(new GenericUrl(owner.service.getURL() + "/photo"), new ByteArrayContent("image/jpeg", content));
			request.getHeaders().getUnknownKeys().put("X-Apple-AssetKey", photo.getId());
			if (owner.authorization != null)
				request.getHeaders().getUnknownKeys().put("Authorization", owner.authorization);
			if (transition != null)
				request.getHeaders().getUnknownKeys().put("X-Apple-Transition", transition);

			AppLogger.logDebug("InflikrBonjourDiscovery", Thread.currentThread() + " Airing : (push) " + photo.getId());
			AppLogger.logDebug("InflikrBonjourDiscovery", "Airing : " + request.execute().getStatusCode());
		} catch (HttpResponseException e) {
			// On 401, an Authorization value built from the owner's password is stored for later
			// pushes, and the user is told that password-protected receivers are not supported.
			if (e.getStatusCode() == 401) {
				e.getHeaders().getFirstHeaderStringValue("WWW-Authenticate");
				String realm = null;
				String nonce = null;
				owner.authorization = "Authorization: Digest username=\"AirPlay\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"/photo\", response=\"" + encode(owner.password) + "\"";
				InflikrApp.showMessage(R.string.airplayPasswordNotSupported, Level.INFO);
			} else {
				// Any other error status is shown as free text with its code and reported.
				InflikrApp.showMessage(R.string.freeText, Level.INFO, "Error " + e.getStatusCode() + ": " + e.getMessage());
				InflikrApp.reportException(e);
			}
		} catch (ConnectException e) {
			// The receiver is unreachable, so the service is cleared and later pushes are dropped
			// until a new choice.
			owner.service = null;
			InflikrApp.showMessage(R.string.airplaySameWifiDevice, Level.INFO);
		} catch (Exception e) {
			owner.service = null;
			InflikrApp.showMessage(R.string.airplaySameWifiDevice, Level.INFO);
			InflikrApp.reportException(e);
		}
	}

	private String encode(String password) {
		return null;
	}
}
