/*
 * Empties both memory maps of one BitmapCache; BitmapCache posts it 60 seconds after its latest
 * lookup.
 */
package kr.dratelio.cache2;

class CacheClearer implements Runnable {

    final BitmapCache bitmapCache;
    
    CacheClearer(BitmapCache bitmapCache) {
        this.bitmapCache=bitmapCache;
    }
    
    @Override
    public void run() {
        bitmapCache.clearCache();
    }

}
