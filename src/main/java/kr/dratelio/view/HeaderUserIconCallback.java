/*
 * Image request for the header's user icon. It accepts only results for the user the header
 * currently shows and posts each non-null result to the main handler, where HeaderIconSetRunnable
 * applies it.
 */
package kr.dratelio.view;

import com.googlecode.lantevel.people.User;

import kr.dratelio.cache2.BitmapCache;
import kr.dratelio.cache2.ViewUtils;
import kr.dratelio.download.ImageRequest;
import kr.dratelio.download.ImageRequest2;

class HeaderUserIconCallback extends ImageRequest {
    
    final InflikrListHeaderView header;
    final User user;
    
    HeaderUserIconCallback(InflikrListHeaderView header, BitmapCache cache, ImageRequest2 parent,
            Object identifier, User user) {
        super(cache, parent, identifier);
        
        this.header = header;
        this.user = user;
    }
    
    @Override
    protected boolean accepts(Object requester) {
        // This is an identity comparison, so an equal but distinct user object is rejected.
        return requester == header.user;
    }
    
    @Override
    protected void onResult(LoadResult result) {
        if (result == null) {
            return;
        }
        
        ViewUtils.getMainHandler().post(new HeaderIconSetRunnable(this, result));
    }
    
}
