/*
 * Sets the headers carried by every request from the chosen device's factory. These are the
 * session and device ids read from the owner at build time, a client name, a fixed user agent, and
 * empty Connection, Host and Accept-Encoding values. The connect timeout is set to zero, which the
 * library treats as no timeout.
 */
package kr.dratelio.airplay;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.HashMap;
import java.util.Map;

class HeaderInitializer implements HttpRequestInitializer {
	private final DeviceChooserListener chooser;

	HeaderInitializer(DeviceChooserListener chooser) {
		this.chooser = chooser;
	}

	@Override
	public void initialize(HttpRequest request) {
		Map<String, Object> unknownKeys = new HashMap<String, Object>();
		unknownKeys.put("X-Apple-Session-ID", chooser.task.owner.sessionId);
		unknownKeys.put("X-Apple-Client-Name", "Inflikr");
		unknownKeys.put("X-Apple-Device-ID", chooser.task.owner.deviceId);
		unknownKeys.put("Connection", "");
		unknownKeys.put("Host", "");
		HttpHeaders headers = new HttpHeaders().setUserAgent(null).setUserAgent("MediaControl/1.0");

		headers.setAcceptEncoding("");
		headers.setUnknownKeys(unknownKeys);

		// Replaces all headers; per-request additions in PhotoPushTask and StopSlideshowTask are
		// added to these afterwards.
		request.setHeaders(headers);
		request.setConnectTimeout(0);
	}
}
