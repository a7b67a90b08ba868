/*
 * Index i names the i-th addPath call; the bitmaps themselves still come from the shared manager
 * and its cache.
 */
package org.weltalor.bitmap;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * ReferencedBitmaps that also keep the keys of the paths added, in order, to reach them by index.
 */
public class IndexedBitmaps extends ReferencedBitmaps {

    private final List<String> keys = new ArrayList<String>();

    public IndexedBitmaps(AbstractBitmapManager bitmapManager, int location) {
        super(bitmapManager, location);
    }

    @Override
    public void addPath(String path, String... aliases) {
        super.addPath(path, aliases);
        // Duplicates are kept, so a path added twice takes two indexes and counts twice in size.
        keys.add(path);
    }

    public int size() {
        return keys.size();
    }

    public String getKeyAt(int index) {
        return keys.get(index);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to size-1, and scales as the manager's automatic
     * setting says.
     */
    public Bitmap getAt(int index) {
        return get(keys.get(index));
    }

    public Bitmap getAt(int index, AbstractBitmapManager.ScaleMode mode, int width, int height) {
        return get(keys.get(index), mode, width, height);
    }
}
