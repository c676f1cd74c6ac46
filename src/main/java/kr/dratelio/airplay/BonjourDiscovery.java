/*
 * Finds network display receivers over mDNS with JmDNS and drives them through the output calls.
 * The constructor queues a one-off scan on a single-thread executor that all instances share.
 * startDiscovery runs a DeviceDiscoveryTask, which fills devices and lets the user choose one;
 * that choice sets service. pushPhoto and stop then queue PhotoPushTask or StopSlideshowTask on
 * the same executor, so pushes and stops run one at a time in submission order. Those tasks read
 * and write the package-private fields here (service, sessionId, requestFactory, slideshowRunning,
 * authorization) as shared session state.
 */
package kr.dratelio.airplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import kr.dratelio.InflikrApp;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.NamedThreadFactory;
import kr.dratelio.cache2.RejectedTaskHandler;
import kr.dratelio.view.InflikrLightboxView;

public class BonjourDiscovery implements ServiceListener, AirplayOutput {
	/**
	 * Set by PhotoPushTask after the slideshow handshake and cleared by StopSlideshowTask or when
	 * the chosen service is removed; while it is true, pushes skip the handshake.
	 */
	boolean slideshowRunning = false;

	private static BonjourDiscovery instance;
	private static Executor executor;
	private static final Object lock = new Object();
	final Map<InetAddress, ServiceInfo> devices = new HashMap<InetAddress, ServiceInfo>();
	final HashSet<String> sentKeys = new HashSet<String>();
	/**
	 * Bounded to two entries; it is cleared together with sentKeys when a slideshow stops.
	 */
	final ConcurrentLinkedHashMap<String, String> recentAssets = new ConcurrentLinkedHashMap.Builder<String, String>().maximumWeightedCapacity(2).build();
	/**
	 * Runs the reverse request from PhotoPushTask, so that long-lived request does not occupy the
	 * executor that pushes photos.
	 */
	static Executor reverseExecutor;

	protected String sessionId;
	protected String deviceId;
	protected HttpRequestFactory requestFactory;
	NetHttpTransport transport;
	protected Future<HttpResponse> reverseFuture;
	ServiceInfo service;
	InetAddress address;
	String password;

	public Object authorization;
	WifiManager.MulticastLock multicastLock;
	JmDNS jmdns;
	/**
	 * Starts as Active; scan and isWifiConnected move it to NoWifi, and scan moves it back once
	 * Wi-Fi is found.
	 */
	AirplayState state = AirplayState.Active;

	BonjourDiscovery() {
		if (state != AirplayState.Off) {
			// The pools are static and built by the first instance only. Each queue holds at most
			// 100 waiting tasks before the rejection handler is used. The keep-alive has no effect
			// because core and maximum sizes are both one.
			if (executor == null) {
				executor = new ThreadPoolExecutor(1, 1, 365, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>(100), new NamedThreadFactory("airplay"), new RejectedTaskHandler("InflikrBonjourDiscovery.airplay"));
				reverseExecutor = new ThreadPoolExecutor(1, 1, 365, TimeUnit.DAYS, new LinkedBlockingQueue<Runnable>(100), new NamedThreadFactory("airplay"), new RejectedTaskHandler("InflikrBonjourDiscovery.airplay.reverse"));
			}
			// The first scan runs off the calling thread, so state can still read Active before
			// that scan finds no Wi-Fi.
			executor.execute(new DiscoveryStarter(this));
		}
	}

	/**
	 * Reads the Wi-Fi connection and records deviceId and the local IPv4 address, which
	 * DeviceDiscoveryTask later uses. It then opens JmDNS on that address; with browse true it
	 * also lists receivers and reports their count as an event. The JmDNS instance and multicast
	 * lock are closed and released in finally, so neither stays open after the method returns.
	 */
	public void scan(boolean browse) {
		try {
			transport = new NetHttpTransport();
			WifiManager wifiManager = (WifiManager) InflikrApp.getContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			if (wifiinfo.getBSSID() != null) {
				deviceId = "0x" + wifiinfo.getBSSID();
				int ipAddress = wifiinfo.getIpAddress();

				if (ipAddress != 0) {
					// Takes the low byte as the first octet, for example 0x0100A8C0 gives
					// 192.168.0.1.
					address = InetAddress.getByAddress(new byte[] { (byte) (ipAddress & 0xff), (byte) (ipAddress >> 8 & 0xff), (byte) (ipAddress >> 16 & 0xff), (byte) (ipAddress >> 24 & 0xff) });
					multicastLock = wifiManager.createMulticastLock("Inflikr Android lock");
					if (multicastLock != null) {
						// With reference counting, each acquire needs a matching release, which
						// the finally block performs.
						multicastLock.setReferenceCounted(true);
						multicastLock.acquire();
						jmdns = JmDNS.create(address, "inflikr_android");
						if (jmdns != null) {
							// A connection found after an earlier NoWifi result restores Active.
							if (state == AirplayState.NoWifi) {
								state = AirplayState.Active;
							}
							if (browse) {
								ServiceInfo[] infos = jmdns.list("_airplay._tcp.local.");
								if (infos != null && infos.length > 0) {
									InflikrApp.sendEvent("inflikr", "airplay", "found", (long) infos.length);
								}
							}
						}
					}
				}
			} else {
				// No BSSID means no Wi-Fi association; DeviceDiscoveryTask retries scan once Wi-Fi
				// returns.
				state = AirplayState.NoWifi;
			}
		} catch (Exception e) {
			InflikrApp.reportException(e);
		} finally {
			if (jmdns != null) {
				try {
					jmdns.close();
				} catch (IOException e) {
					InflikrApp.reportException(e);
				}
			} else {
				// jmdns is null here when creation failed or was never reached.
				AppLogger.logWarning("InflikrBonjourDiscovery", "Bonjour not available");
			}
			jmdns = null;
			// Releases only when the lock is held, because releasing an under-locked
			// reference-counted lock throws.
			if (multicastLock != null && multicastLock.isHeld())
				multicastLock.release();
			multicastLock = null;
		}
	}

	public AirplayState getState() {
		return state;
	}

	@Override
	public void reset() {
		synchronized (lock) {
			instance = null;
		}
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		AppLogger.logDebug("InflikrBonjourDiscovery", "Added : " + event.getName() + " " + event.getInfo());
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		AppLogger.logDebug("InflikrBonjourDiscovery", "Removed : " + event.getName() + " " + event.getInfo());
		// Drops the device by address; if it was the chosen receiver, the session is forgotten so
		// a later choice starts with a fresh handshake.
		devices.remove(event.getInfo().getInetAddress());
		// Compares by reference against the ServiceInfo stored at selection time.
		if (service == event.getInfo()) {
			service = null;
			sessionId = null;
			slideshowRunning = false;
		}
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		AppLogger.logDebug("InflikrBonjourDiscovery", "Resolved : " + event.getName() + " " + event.getInfo() + "url : " + event.getInfo().getURL());
		devices.put(event.getInfo().getInetAddress(), event.getInfo());
		InflikrApp.sendEvent("inflikr", "airplay", String.valueOf(event.getInfo()), null);
	}

	@Override
	public void stop() {
		// Queues a stop only when a slideshow was started on a chosen service; the task checks
		// these fields again on the executor thread.
		if (state != AirplayState.Off && service != null && slideshowRunning) { // no need for slideshowRunning, taken care of inside
			executor.execute(new StopSlideshowTask(this));
		}
	}

	@Override
	public void pushPhoto(Photo photo, Bitmap bitmap, int gravity) {
		if (state != AirplayState.Off) { // no need for slideshowRunning,
											// taken care of inside
			if (bitmap == null) {
				// A null bitmap is reported and not pushed.
				InflikrApp.reportException(new NullPointerException("airplay a null bitmmap"));
			} else if (service != null && bitmap != null) {
				// Without a chosen service there is no target, so the photo is dropped without a
				// message.
				executor.execute(new PhotoPushTask(this, bitmap, photo, gravity));
			}
		}
	}

	/**
	 * display sheet with list of devices. Scan list of devices.
	 * 
	 * @param view
	 */
	public void startDiscovery(Photo photo, InflikrLightboxView view) {
		if (state != AirplayState.Off) {
			new DeviceDiscoveryTask(this, photo, view).execute();
		}
	}

	/**
	 * Unlike scan, this handles a null WifiInfo. A missing connection sets NoWifi, but a present
	 * one leaves state unchanged.
	 */
	public boolean isWifiConnected() {
		WifiManager wifiManager = (WifiManager) InflikrApp.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		if (wifiinfo != null && wifiinfo.getBSSID() != null) {
			return true;
		}
		state = AirplayState.NoWifi;
		return false;
	}

}
