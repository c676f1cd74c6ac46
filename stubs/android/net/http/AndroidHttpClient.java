// Stand-in for android.net.http.AndroidHttpClient, which the android-all 15 jar no longer holds.
// An org.apache.http.client.HttpClient that hands on to the served httpclient's DefaultHttpClient,
// routed by the system's proxy settings as on the device.
package android.net.http;

import android.content.Context;

import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

import java.net.ProxySelector;

public final class AndroidHttpClient extends DefaultHttpClient {
	private AndroidHttpClient() {
	}

	/**
	 * The context is ignored here; Android's uses it for an SSL session cache.
	 */
	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		final AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	@Override
	protected HttpRoutePlanner createHttpRoutePlanner() {
		return new ProxySelectorRoutePlanner(getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
	}
}
