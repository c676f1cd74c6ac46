/*
 * Runnable that the constructor queues to run the first scan, with browsing, on the executor.
 */
package kr.dratelio.airplay;

import android.annotation.SuppressLint;

class DiscoveryStarter implements Runnable {
	final BonjourDiscovery owner;

	DiscoveryStarter(BonjourDiscovery owner) {
		this.owner = owner;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void run() {
		owner.scan(true);
	}
}
