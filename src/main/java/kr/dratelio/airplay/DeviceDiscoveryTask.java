/*
 * Background task behind startDiscovery. Off the UI thread it checks Wi-Fi again, rescans when an
 * earlier scan found none, and lists receivers over mDNS into the owner's devices map. It clears
 * the owner's service before listing, so deliverResult offers the chooser dialog whenever devices
 * were found, and the dialog's click handler sets the new service. The JmDNS instance and
 * multicast lock exist only inside runInBackground and are released in its finally block.
 */
package kr.dratelio.airplay;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import com.googlecode.lantevel.photos.Photo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.cache2.AppLogger;
import kr.dratelio.cache2.InflikrTask;
import kr.dratelio.view.InflikrLightboxView;

public class DeviceDiscoveryTask extends InflikrTask<Void, Void, Void> {
	final Photo photo;
	final InflikrLightboxView view;
	final BonjourDiscovery owner;

	public DeviceDiscoveryTask(BonjourDiscovery owner, Photo photo, InflikrLightboxView view) {
		super(view.getContext());
		this.owner = owner;
		this.photo = photo;
		this.view = view;
	}

	@Override
	protected String getName() {
		return "BonjourDiscoveryTask";
	}

	@Override
	protected Void runInBackground(Void... params) {
		try {
			boolean wifi = owner.isWifiConnected();
			// After an earlier NoWifi result, a returned connection triggers scan(false), which
			// restores Active and refreshes the address used below.
			if (owner.state == AirplayState.NoWifi && wifi) {
				owner.scan(false);
			}
			if (owner.state == AirplayState.Active) {
				InflikrApp.showMessage(R.string.airplayLooking, Level.INFO);
				owner.service = null;
				// Entries from an earlier run are removed, so the dialog lists only receivers
				// found now.
				owner.devices.clear();
				WifiManager wifiManager = (WifiManager) InflikrApp.getContext().getSystemService(Context.WIFI_SERVICE);
				owner.multicastLock = wifiManager.createMulticastLock("Inflikr Android lock");
				if (owner.multicastLock != null) {
					owner.multicastLock.setReferenceCounted(true);
					owner.multicastLock.acquire();
					// owner.address comes from scan, so JmDNS binds to the Wi-Fi interface found
					// there.
					owner.jmdns = JmDNS.create(owner.address, "inflikr_android");
					if (owner.jmdns != null) {
						ServiceInfo[] infos = owner.jmdns.list("_airplay._tcp.local.");
						for (int i = 0; i < infos.length; i++) {
							AppLogger.logDebug("InflikrBonjourDiscovery", "Discovered " + infos[i].getNiceTextString());
							// Keyed by address, so two services at one address keep only the last
							// one listed.
							owner.devices.put(infos[i].getInetAddress(), infos[i]);
						}
					}
				}
			} else {
				InflikrApp.showMessage(R.string.airplayWifiRequired, Level.INFO);
			}
		} catch (IOException e) {
			InflikrApp.reportException(e);
		} finally {
			if (owner.jmdns != null)
				try {
					owner.jmdns.close();
				} catch (IOException e) {
					InflikrApp.reportException(e);
				}
			owner.jmdns = null;
			if (owner.multicastLock != null && owner.multicastLock.isHeld())
				owner.multicastLock.release();
			owner.multicastLock = null;
		}
		return null;
	}

	@Override
	protected void deliverResult(Void result) {
		try {
			if (owner.state == AirplayState.Active) {
				// The map was filled on the background thread and is read here after that work
				// ends.
				if (owner.devices.size() == 0) {
					InflikrApp.showMessage(R.string.airplayNoDevice, Level.INFO);
				} else {
					if (owner.service == null) {
						// Both arrays are filled in the same iteration, so index n matches in
						// each; DeviceChooserListener relies on that.
						final String[] names = new String[owner.devices.size()];
						final InetAddress[] addresses = new InetAddress[owner.devices.size()];
						int n = 0;
						for (ServiceInfo serviceInfo : owner.devices.values()) {
							names[n] = serviceInfo.getName();
							addresses[n] = serviceInfo.getInetAddress();
							n++;
						}
						// create a menu with each of the devices found in it
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("Pick a device").setItems(names, new DeviceChooserListener(this, addresses, names));
						try {
							builder.create().show();
						} catch (WindowManager.BadTokenException e) {
							AppLogger.logWarning("InflikrBonjourDiscovery", "Unable to show dialog, app gone");
						}
					}
				}
			}
		} catch (Throwable e) {
			InflikrApp.reportException(e);
		}
	}

}
