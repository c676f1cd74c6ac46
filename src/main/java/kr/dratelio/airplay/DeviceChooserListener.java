/*
 * Applies the user's pick from the device dialog by starting a fresh session on the owner: a new
 * session id and request factory, the chosen service, and cleared password and authorization. It
 * then pushes the lightbox's centre bitmap so the receiver shows the current photo at once. The
 * index which selects the same position in the parallel names and addresses arrays.
 */
package kr.dratelio.airplay;

import android.content.DialogInterface;
import android.view.Gravity;

import java.net.InetAddress;
import java.util.logging.Level;

import kr.dratelio.InflikrApp;
import kr.dratelio.R;
import kr.dratelio.activity.InflikrActivity;

class DeviceChooserListener implements DialogInterface.OnClickListener {
	final InetAddress[] addresses;
	final String[] names;
	final DeviceDiscoveryTask task;

	DeviceChooserListener(DeviceDiscoveryTask task, InetAddress[] inetAddresses, String[] names) {
		this.task = task;
		this.addresses = inetAddresses;
		this.names = names;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			task.owner.sessionId = System.currentTimeMillis() + "-" + dialog.hashCode();
			// HeaderInitializer reads sessionId and deviceId from the owner each time a request is
			// built, so later changes to those fields reach every request.
			task.owner.requestFactory = task.owner.transport.createRequestFactory(new HeaderInitializer(this));
			task.owner.service = task.owner.devices.get(addresses[which]);
			task.owner.password = null;
			task.owner.authorization = null;
			InflikrApp.showMessage(R.string.airplayConnecting, Level.INFO, names[which]);
			if (task.view.getCenterBitmap() != null)
				task.owner.pushPhoto(task.photo, task.view.getCenterBitmap(), Gravity.CENTER);
			InflikrApp.sendView(((InflikrActivity) task.context).buildScreenName() + "/airplay");
		} catch (Exception e) {
			InflikrApp.reportException(e);
		}
	}
}
