package kr.dratelio.storage;

import android.os.Binder;

/**
 * The binder class for the {@link DeviceManager} service.
 *
 */
public class DeviceBinder extends Binder {
	/**
	 * The associated device manager.
	 */
	final DeviceManager manager;

	/**
	 * Constructor.
	 * @param manager the device manager
	 */
	public DeviceBinder(final DeviceManager manager) {
		// Holds the manager so bound clients can reach the singleton through the binder.
		super();
		this.manager = manager;
	}
}
