/*
 * Runs DownloadManager against BackendServer on localhost:18765 and records its listener callbacks
 * as strings in events. Each test queues requests, then runAll resumes the manager and idles the
 * main looper until "completed" is recorded; the short sleep and final idle afterwards let late
 * callbacks land, so the exact event counts can be checked. Expected contents are read from the
 * stubs/backend folder, and stored results through IOUtils.
 */
package org.weltalor.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.weltalor.util.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static final String BASE = "http://localhost:18765/";
    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();
    private final DownloadManager manager = new DownloadManager();
    private final Context context = RuntimeEnvironment.getApplication();
    /** What the manager reports: "done PATH", "failed PATH", "completed". */
    private final List<String> events = new ArrayList<String>();
    /** Queued from inside the callback of the fourth download done. */
    private Download.Request more;

    private final DownloadManager.Listener recorder = new DownloadManager.Listener() {
        public void onDownloadManagerCompleted(DownloadManager m) {
            events.add("completed");
        }
        public void onDownloadManagerRate(DownloadManager m, float rate) {}
        public void onDownloadStartedInManager(Download d, DownloadManager m) {}
        public void onDownloadCompletedInManager(Download d, DownloadManager m) {
            events.add("done " + d.getRemoteURL().getPath());
            // Clearing more after queuing it makes sure it is queued only once, even if more
            // downloads complete later.
            if (events.size() == 4 && more != null) {
                m.queueRequest(more);
                more = null;
            }
        }
        public void onDownloadFailedInManager(Download d, DownloadManager m) {
            events.add("failed " + d.getRemoteURL().getPath());
        }
        public void onDownloadRateInManager(Download d, float rate, DownloadManager m) {}
    };

    @Before
    public void listen() {
        manager.addListener(recorder);
    }

    private static Download.Request get(String path) throws Exception {
        return new MemoryDownload.Request(new URL(BASE + path));
    }

    private static String served(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/backend", path)), StandardCharsets.UTF_8);
    }

    private String read(String path) throws IOException {
        return IOUtils.InputStreamToString(IOUtils.GetInputStream(256, path, context));
    }

    private void runAll() throws Exception {
        manager.resume();
        AppRun.idleUntil(() -> events.contains("completed"), 30000);
        // Waits so that a second "completed", or any callback posted after the first one, would
        // still show up in events.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completesOnceAfterEveryDownloadIncludingThoseQueuedInCallbacks() throws Exception {
        String[] paths = { "app/demo/feeds/ship.xml", "app/demo/feeds/portal.xml", "app/demo/common.css",
                "app/demo/feeds/news_rss.xml" };
        // Queuing the same URL again returns the first Download, so the four paths plus the
        // request queued in a callback give five done events and one completed, six in all.
        Download first = manager.queueRequest(get(paths[0]), false, true);
        assertSame(first, manager.queueRequest(get(paths[0]), true, true));
        for (int i = 1; i < paths.length; i++) {
            manager.queueRequest(get(paths[i]));
        }
        more = get("app/demo/feeds/blog_atom.xml");
        runAll();

        assertEquals(6, events.size());
        // completed comes after the fifth done, so the manager waited for the request queued in
        // the fourth callback instead of completing when its first queue emptied.
        assertEquals("completed", events.get(5));
        assertEquals("done /app/demo/feeds/blog_atom.xml", events.get(4));
        assertEquals(served(paths[0]), first.getDataAsString());
    }

    @Test
    public void failuresAreCountedAndLeaveTheStoredFile() throws Exception {
        IOUtils.GetFile(256, "feeds", context).mkdirs();
        // feeds/a.xml already holds "old". The failed download targets it, and the checks below
        // show the old content is kept and only a.xml and b.css remain in the folder.
        Files.write(IOUtils.GetFile(256, "feeds/a.xml", context).toPath(), "old".getBytes(StandardCharsets.UTF_8));
        manager.queueRequest(new DiskDownload.Request(new URL(BASE + "app/demo/missing.xml"), context, 256, "feeds/a.xml"));
        manager.queueRequest(new DiskDownload.Request(new URL(BASE + "app/demo/common.css"), context, 256, "feeds/b.css"));
        runAll();
        // One failed, one done and one completed event: a failure still counts toward completion.
        assertEquals(3, events.size());
        assertEquals("completed", events.get(2));
        assertTrue(events.contains("failed /app/demo/missing.xml"));
        assertEquals("old", read("feeds/a.xml"));
        assertEquals(served("app/demo/common.css"), read("feeds/b.css"));
        assertEquals("no part files left", 2, IOUtils.GetFile(256, "feeds", context).list().length);

        assertEquals(1, manager.getFailedCount());
        // clearFinished(false) leaves the failure count at 1 and clearFinished(true) brings it to
        // 0, so the argument decides whether failed downloads are cleared too.
        manager.clearFinished(false);
        assertEquals(1, manager.getFailedCount());
        manager.clearFinished(true);
        assertEquals(0, manager.getFailedCount());
    }

    @Test
    public void postSendsTheFormParameters() throws Exception {
        Download.Request request = get("push/push_register_android.php");
        // The value contains spaces and an ampersand; the backend records it intact and keeps t
        // before a.
        request.addPostParameter("t", "token & more");
        request.addPostParameter("a", "demo");
        Download post = manager.queueRequest(request);
        runAll();
        assertEquals("OK", post.getDataAsString());
        assertEquals("[{t=token & more, a=demo}]", backend.getPushRegistrations().toString());
    }
}
