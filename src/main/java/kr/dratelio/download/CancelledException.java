/*
 * Signals, as an IOException, that a ProgressInputStream read was cancelled or aborted.
 */
package kr.dratelio.download;

import java.io.IOException;

/**
 * Request cancelled
 */
class CancelledException extends IOException {
    public CancelledException() {}
}
