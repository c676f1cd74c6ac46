package kr.dratelio.storage;

/**
 * Cancellation notification task.
 *
 */
class CancelNotificationTask implements Runnable {
	/**
	 * The associated manager.
	 */
	final DropboxManager manager;
	/**
	 * The notification id.
	 */
	final int id;

	/**
	 * Constructor.
	 * @param manager the manager
	 * @param id the id
	 */
	CancelNotificationTask(final DropboxManager manager, final int id) {
		this.manager = manager;
		this.id = id;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// Runs on the main handler five seconds after a successful upload and uses whatever
		// notification manager the latest upload stored.
		manager.notificationManager.cancel(id);
	}
}
