/*
 * Maps keys to files and serves their bitmaps. addPath registers a file under its path and
 * aliases. get looks the key up, builds a cache key from the file and the scale, and either
 * returns the cached bitmap or decodes the file and caches the result. The key map and the
 * automatic scale are guarded by this object's lock, while decoding runs outside it. Subclasses
 * only store, fetch and release cached bitmaps.
 */
package org.weltalor.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.weltalor.util.IOUtils;
import org.weltalor.util.Logger;

/**
 * Loads bitmaps by key from files in a location (see IOUtils), scaled on load, and keeps them
 * in a cache that subclasses bound. A path added with aliases can be found by each of them.
 */
public abstract class AbstractBitmapManager {

    /**
     * Fast decodes at a power-of-two fraction of the size, no smaller than asked. Full then
     * scales that down to fit the size exactly, keeping the proportions.
     */
    public enum ScaleMode { Fast, Full };

    /**
     * Records where a bitmap lives: the location as passed to IOUtils and the path within it. All
     * aliases of a path share one instance.
     */
    private static class BitmapFile {
        final int location;
        final String path;

        BitmapFile(int location, String path) {
            this.location = location;
            this.path = path;
        }
    }

    protected final Context context;
    private final Map<String, BitmapFile> files = new HashMap<String, BitmapFile>();

    /**
     * Unset until setAutomaticScale is called, so get(key) returns unscaled bitmaps before then.
     */
    private ScaleMode automaticScaleMode;
    private int automaticWidth, automaticHeight;

    public AbstractBitmapManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The cache: the bitmap stored under cacheKey, or null.
     */
    protected abstract Bitmap getCachedBitmap(String cacheKey);
    protected abstract void putCachedBitmap(String cacheKey, Bitmap bitmap);
    public abstract void releaseAllBitmaps();
    /**
     * @param rate the part of the cache to release, the least recently used first
     */
    public abstract void releaseOldBitmaps(float rate);

    /**
     * get(key) then scales each bitmap to fit width x height in this mode.
     */
    public synchronized void setAutomaticScale(ScaleMode mode, int width, int height) {
        automaticScaleMode = mode;
        automaticWidth = width;
        automaticHeight = height;
    }

    /**
     * Registers the file at path in location under the key path and under each alias.
     */
    public synchronized void addPath(int location, String path, String... aliases) {
        BitmapFile file = new BitmapFile(location, path);
        // A path or alias that is registered again points to the newest file, replacing the old
        // entry.
        files.put(path, file);
        for(String alias : aliases) {
            files.put(alias, file);
        }
    }

    public synchronized boolean containsKey(String key) {
        return files.containsKey(key);
    }

    /**
     * @return the file's address for web content ("file:///data/.../pic.jpg"), or null for an
     *         unknown key
     */
    public synchronized String getAbsolutePathForKey(String key) {
        BitmapFile file = files.get(key);
        if(file == null) {
            return null;
        } else if(file.location == 16) {
            return "file:///android_asset/" + file.path;
        }
        return "file://" + IOUtils.GetFile(file.location, file.path, context).getAbsolutePath();
    }

    /**
     * @return whether the key is known and its file is there
     */
    public boolean existsBitmapFile(String key) {
        BitmapFile file;
        synchronized(this) {
            file = files.get(key);
        }
        if(file == null) {
            return false;
        } else if(file.location == 16) {
            // For location 16, presence is tested by opening and closing a stream instead of
            // calling File.exists.
            try {
                IOUtils.GetInputStream(file.location, file.path, context).close();
                return true;
            } catch(IOException e) {
                return false;
            }
        }
        return IOUtils.GetFile(file.location, file.path, context).exists();
    }

    /**
     * @return the bitmap, scaled as setAutomaticScale says, or null when the key is unknown or
     *         its file cannot be read
     */
    public Bitmap get(String key) {
        ScaleMode mode;
        int width, height;
        // Reads mode and size together under the lock, so a concurrent setAutomaticScale cannot
        // mix old and new values.
        synchronized(this) {
            mode = automaticScaleMode;
            width = automaticWidth;
            height = automaticHeight;
        }
        return get(key, mode, width, height);
    }

    /**
     * @return the bitmap scaled to fit width x height in mode (unscaled for no mode or size), or
     *         null when the key is unknown or its file cannot be read
     */
    public Bitmap get(String key, ScaleMode mode, int width, int height) {
        BitmapFile file;
        synchronized(this) {
            file = files.get(key);
        }
        if(file == null) {
            return null;
        }
        // A missing mode or a non-positive size means unscaled, and all such requests share one
        // cache key.
        if(mode == null || width <= 0 || height <= 0) {
            mode = null;
            width = height = 0;
        }
        // Built from the file rather than the requested key, so aliases share cache entries. For
        // example, location 3, path a.jpg and Full 300x200 give "3:a.jpg@Full:300x200", and the
        // unscaled request gives "3:a.jpg@null:0x0".
        String cacheKey = file.location + ":" + file.path + "@" + mode + ":" + width + "x" + height;
        Bitmap bitmap = getCachedBitmap(cacheKey);
        if(bitmap == null) {
            bitmap = load(file, mode, width, height);
            if(bitmap != null) {
                // A null result is not cached, so an unreadable file is tried again on the next
                // get.
                putCachedBitmap(cacheKey, bitmap);
            }
        }
        return bitmap;
    }

    private Bitmap load(BitmapFile file, ScaleMode mode, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if(mode != null) {
                // The first pass reads only the dimensions, and it needs its own stream because
                // Decode closes the one it reads.
                options.inJustDecodeBounds = true;
                Decode(open(file), options);
                int sample = 1;
                // Doubles the sample while halving again still covers the target. A 1000x800 image
                // for 300x200 gives sample 2 and a 500x400 decode, since 250 is under 300.
                while(options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            Bitmap bitmap = Decode(open(file), options);
            if(bitmap != null && mode == ScaleMode.Full) {
                // Fits within both bounds and only ever shrinks: 500x400 into 300x200 gives scale
                // min(0.6, 0.5) = 0.5, so 250x200. An image that is already small enough stays as
                // decoded.
                float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
                if(scale < 1f) {
                    // max(1, ...) keeps a very thin image from rounding one side down to zero.
                    bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                }
            }
            return bitmap;
        } catch(IOException e) {
            Logger.error(getClass(), "Bitmap not readable: " + file.path);
            return null;
        }
    }

    private InputStream open(BitmapFile file) throws IOException {
        return IOUtils.GetInputStream(file.location, file.path, context);
    }

    private static Bitmap Decode(InputStream is, BitmapFactory.Options options) throws IOException {
        try {
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
    }
}
