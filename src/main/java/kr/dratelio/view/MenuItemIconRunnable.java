/*
 * Applies a loaded buddy icon to a menu item on the main thread, storing it as a circular bitmap
 * and requesting a redraw.
 */
package kr.dratelio.view;

import kr.dratelio.cache2.ViewUtils;

class MenuItemIconRunnable implements Runnable {
        
    final MenuItemIconCallback callback;
    final LoadResult result;
    
    MenuItemIconRunnable(MenuItemIconCallback callback, LoadResult result) {
        this.callback = callback;
        this.result = result;
    }
        
    @Override
    public void run() {
        // The buddy is checked again here because the item may have switched buddies between
        // posting and running.
        if (result != null && result.getBitmap() != null && callback.buddyIcon == callback.menuItemView.buddy) {
            callback.menuItemView.iconBitmap = ViewUtils.makeCircular(result.getBitmap());
            callback.menuItemView.invalidate();
        }
    }
}
