/*
 * Runs a DbWriter built on the helper and records that start was called, so PhotoDbHelper can
 * start it lazily.
 */
package kr.dratelio.cache;

class WriterThread extends Thread {
    final PhotoDbHelper helper;

    WriterThread(final PhotoDbHelper photoDbHelper) {
        super(new DbWriter(photoDbHelper));
        this.helper = photoDbHelper;
    }

    private boolean started = false;

    @Override
    public synchronized void start() {
        started = true;
        super.start();
    }

    public boolean isStarted() {
        return started;
    }
}
