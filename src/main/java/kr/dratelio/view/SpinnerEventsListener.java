/*
 * Callback interface for a panel being shown and being hidden.
 */
package kr.dratelio.view;

public interface SpinnerEventsListener {
	public void onPanelShown();

	public void onPanelHidden();
}
