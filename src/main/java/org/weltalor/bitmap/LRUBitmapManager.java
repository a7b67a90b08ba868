/*
 * Stores decoded bitmaps in an LruCache measured in bytes, so each get from the manager touches
 * its entry, and the least recently used entries go first on overflow or release.
 */
package org.weltalor.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Keeps the bitmaps used last, within a share of the memory the app may use.
 */
public class LRUBitmapManager extends AbstractBitmapManager {

    private final LruCache<String, Bitmap> cache;

    /**
     * @param memoryShare the part of the app's maximum memory the bitmaps may take, 0 to 1
     */
    public LRUBitmapManager(Context context, float memoryShare) {
        super(context);
        // For example, 64 MiB of maximum memory and a share of 0.25 give 16777216 bytes; the min
        // keeps large products within int range.
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() * memoryShare);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    @Override
    protected Bitmap getCachedBitmap(String cacheKey) {
        return cache.get(cacheKey);
    }

    @Override
    protected void putCachedBitmap(String cacheKey, Bitmap bitmap) {
        cache.put(cacheKey, bitmap);
    }

    @Override
    public void releaseAllBitmaps() {
        cache.evictAll();
    }

    @Override
    public void releaseOldBitmaps(float rate) {
        // size() here is in bytes, so rate 0.25 trims the cache to three quarters of its current
        // total and rate 1 empties it.
        cache.trimToSize((int) (cache.size() * (1f - rate)));
    }
}
