/*
 * Image request for a menu item's buddy icon. It accepts only results for the buddy the item
 * currently shows and posts each non-null result to the main handler, where MenuItemIconRunnable
 * stores it.
 */
package kr.dratelio.view;

import com.googlecode.lantevel.util.BuddyIconable;

import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;

class MenuItemIconCallback extends ImageRequest {
    
    final InflikrMenuItemView menuItemView;
    final BuddyIconable buddyIcon;
    
    MenuItemIconCallback(InflikrMenuItemView menuItemView, BitmapCache cache, ImageRequest2 parent,
            Object requester, BuddyIconable buddyIcon) {
        super(cache, parent, requester);
        
        this.menuItemView = menuItemView;
        this.buddyIcon = buddyIcon;
    }
    
    @Override
    protected boolean accepts(Object requester) {
        // This is an identity comparison, so a different but equal buddy object is rejected.
        return requester == menuItemView.buddy;
    }
    
    @Override
    protected void onResult(LoadResult result) {
        if (result == null) {
            return;
        }
        
        ViewUtils.getMainHandler().post(new MenuItemIconRunnable(this, result));
    }
    
}
