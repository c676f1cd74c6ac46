package kr.dratelio.adapter;

/**
 * Sampling state for updateScrollSpeed, shared across calls on one adapter.
 */
class ScrollState {
	long lastUpdateTime;
	int lastFirstPosition = 0;
	/**
	 * Positions moved since the last update
	 */
	int scrollSpeed = 0;
}
