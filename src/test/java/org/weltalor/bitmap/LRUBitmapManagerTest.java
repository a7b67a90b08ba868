/*
 * Checks LRUBitmapManager's key lookup, release order and scaling on real image files. Before each
 * test the four PICTURES are copied from stubs/backend/media into the folder IOUtils.GetFile gives
 * for 256, and each is registered under its own path. The tests then load bitmaps through get and
 * use assertSame or assertNotSame to tell a cached bitmap from a reloaded one.
 */
package org.weltalor.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.weltalor.bitmap.AbstractBitmapManager.ScaleMode;
import org.weltalor.util.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class LRUBitmapManagerTest {

    private static final String[] PICTURES = { "gallery/gallery_harbour.png", "gallery/gallery_deck.png",
            "gallery/gallery_sunset.png", "ship/ship_bow.png" };
    private final Context context = RuntimeEnvironment.getApplication();
    private final LRUBitmapManager bitmaps = new LRUBitmapManager(context, 0.4f);

    @Before
    public void storePictures() throws Exception {
        for (String path : PICTURES) {
            IOUtils.GetFile(256, path, context).getParentFile().mkdirs();
            // Files.copy without REPLACE_EXISTING throws if the target already exists.
            Files.copy(Paths.get("stubs/backend/media", path), IOUtils.GetFile(256, path, context).toPath());
            bitmaps.addPath(256, path);
        }
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void aliasesFindTheSameFileAndBitmap() {
        bitmaps.addPath(256, PICTURES[0], "harbour", "first");
        assertTrue(bitmaps.containsKey("first"));
        assertSame(bitmaps.get(PICTURES[0]), bitmaps.get("harbour"));
        assertEquals("file://" + IOUtils.GetFile(256, PICTURES[0], context).getAbsolutePath(),
                bitmaps.getAbsolutePathForKey("harbour"));
        assertTrue(bitmaps.existsBitmapFile("harbour"));

        // With 16 the key maps to an android_asset URL rather than a file. A registered path whose
        // file does not exist answers like an unknown key for existsBitmapFile and get.
        bitmaps.addPath(16, "splash.png", "asset");
        assertEquals("file:///android_asset/splash.png", bitmaps.getAbsolutePathForKey("asset"));
        bitmaps.addPath(256, "missing.png");
        assertFalse(bitmaps.existsBitmapFile("missing.png"));
        assertNull(bitmaps.get("missing.png"));
        assertFalse(bitmaps.existsBitmapFile("unknown"));
        assertNull(bitmaps.get("unknown"));
        assertNull(bitmaps.getAbsolutePathForKey("unknown"));
    }

    @Test
    public void releaseOldKeepsTheRecentlyUsedAndReleaseAllNone() {
        Bitmap[] loaded = new Bitmap[PICTURES.length];
        for (int i = 0; i < PICTURES.length; i++) {
            loaded[i] = bitmaps.get(PICTURES[i]);
        }
        // Getting PICTURES[0] again makes it the most recent, so releasing half of the four
        // bitmaps frees the two used longest ago, PICTURES[1] and [2]; PICTURES[0] and [3] keep
        // theirs.
        bitmaps.get(PICTURES[0]);
        bitmaps.releaseOldBitmaps(0.5f);
        assertSame(loaded[0], bitmaps.get(PICTURES[0]));
        assertSame(loaded[3], bitmaps.get(PICTURES[3]));
        assertNotSame(loaded[1], bitmaps.get(PICTURES[1]));
        assertNotSame(loaded[2], bitmaps.get(PICTURES[2]));

        bitmaps.releaseAllBitmaps();
        assertNotSame(loaded[0], bitmaps.get(PICTURES[0]));
    }

    @Test
    public void bitmapsAreScaledToFitTheAskedSize() {
        String key = PICTURES[0];
        // The picture loads at 320x180. Fast halves it only while the result still covers the box:
        // 160x90 covers 100x50 but not 100x100, so that stays 320x180. Full fits exactly, 180
        // times 100/320 giving 56. A 400x400 box enlarges nothing.
        assertSize(320, 180, bitmaps.get(key));
        assertSize(160, 90, bitmaps.get(key, ScaleMode.Fast, 100, 50));
        assertSize(320, 180, bitmaps.get(key, ScaleMode.Fast, 100, 100));
        assertSize(100, 56, bitmaps.get(key, ScaleMode.Full, 100, 100));
        assertSize(320, 180, bitmaps.get(key, ScaleMode.Full, 400, 400));
        bitmaps.setAutomaticScale(ScaleMode.Full, 160, 160);
        // Once automatic scaling is set, get without size arguments fits the picture into 160x160,
        // giving 160x90.
        assertSize(160, 90, bitmaps.get(key));
    }
}
