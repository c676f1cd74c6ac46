/*
 * A Spinner that tracks whether its dropdown is open and tells an optional SpinnerEventsListener
 * when it opens and closes. Opening is caught in performClick, but closing is not detected here:
 * the owner has to call notifyClosed, which resets the flag that isOpened reads.
 */
package kr.dratelio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {
    private boolean opened = false;
    private SpinnerEventsListener eventsListener;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, int mode) {
        super(context, mode);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    /**
     * Marks the spinner open and notifies the listener before the superclass shows the dropdown.
     */
    @Override
    public boolean performClick() {
        // remember that the spinner was opened
        opened = true;
        if (eventsListener != null) {
            eventsListener.onPanelShown();
        }

        return super.performClick();
    }

    public void setSpinnerEventsListener(SpinnerEventsListener eventsListener) {

        this.eventsListener = eventsListener;
    }

    /**
     * This is the only path that clears the flag; a call while already closed still fires
     * onPanelHidden.
     */
    public void notifyClosed() {
        opened = false;
        if (eventsListener != null) {
            eventsListener.onPanelHidden();
        }
    }

    public boolean isOpened() {
        return opened;
    }


}
