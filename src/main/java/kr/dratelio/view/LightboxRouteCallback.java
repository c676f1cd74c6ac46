/*
 * Media route callback bound to a lightbox. Route selection and unselection both pass straight to
 * MediaRouter.Callback's default handling without touching the lightbox.
 */
package kr.dratelio.view;

import android.support.v7.media.MediaRouter;

class LightboxRouteCallback extends MediaRouter.Callback {

    final InflikrLightboxView lightbox;
    
    LightboxRouteCallback(InflikrLightboxView lightbox) {
        this.lightbox = lightbox;
    }

    @Override
    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteSelected(router, info);
    }

    @Override
    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
        super.onRouteUnselected(router, info);
    }
    
}
