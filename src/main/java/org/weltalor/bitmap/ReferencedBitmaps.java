/*
 * Gives one owner a fixed location for the files it registers, while every lookup goes straight to
 * the shared manager with its scaling and cache.
 */
package org.weltalor.bitmap;

import android.graphics.Bitmap;

/**
 * Bitmaps of one owner, kept in a shared manager: paths added here are registered there, in
 * this object's location, and bitmaps are looked up there by any key the manager knows.
 */
public class ReferencedBitmaps {

    protected final AbstractBitmapManager bitmapManager;
    protected final int location;

    public ReferencedBitmaps(AbstractBitmapManager bitmapManager, int location) {
        this.bitmapManager = bitmapManager;
        this.location = location;
    }

    public AbstractBitmapManager getBitmapManager() {
        return bitmapManager;
    }

    /**
     * Registers path, which is its key, and its aliases in the manager.
     */
    public void addPath(String path, String... aliases) {
        // The manager's key map is shared, so registering a path that another owner already added
        // points that key at this location.
        bitmapManager.addPath(location, path, aliases);
    }

    /**
     * Uses the manager's automatic scale, and returns unscaled bitmaps until one is set.
     */
    public Bitmap get(String key) {
        return bitmapManager.get(key);
    }

    public Bitmap get(String key, AbstractBitmapManager.ScaleMode mode, int width, int height) {
        return bitmapManager.get(key, mode, width, height);
    }

    public boolean existsBitmapFile(String key) {
        return bitmapManager.existsBitmapFile(key);
    }
}
