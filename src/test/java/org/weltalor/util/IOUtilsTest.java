/*
 * Checks how IOUtils maps a location number and relative path to storage: 256 to the app's files
 * folder, 4096 to external storage, and 16 to assets, which GetFile rejects with
 * IllegalArgumentException and GetInputStream reports as an IOException when absent. It also
 * checks the helpers that take names from a path's last component.
 */
package org.weltalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void locationsMapToTheirFolders() throws Exception {
        assertEquals(new File(context.getFilesDir(), "a/b.xml"), IOUtils.GetFile(256, "a/b.xml", context));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "pkg/c.png"), IOUtils.GetFile(4096, "pkg/c.png", context));
        try {
            IOUtils.GetFile(16, "splash.png", context);
            fail("assets are no files");
        } catch (IllegalArgumentException expected) {
        }
        try {
            IOUtils.GetInputStream(16, "splash.png", context);
            fail("no such asset");
        } catch (IOException expected) {
        }
    }

    @Test
    public void namesAreTakenFromTheLastPathComponent() {
        assertEquals("feed.xml", IOUtils.LastPathComponent("http://a.b/c/feed.xml"));
        assertEquals("JPG", IOUtils.Extension("a/b/pic.JPG"));
        // A dot in a folder name does not count: with no dot in the last component the extension
        // is empty, and its case is kept, as JPG shows.
        assertEquals("", IOUtils.Extension("a.b/pic"));
    }
}
