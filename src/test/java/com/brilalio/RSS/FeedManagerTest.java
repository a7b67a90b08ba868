/*
 * Robolectric tests of FeedManager against the AppRun.Backend rule's local server and, for
 * controlled items, a JDK HttpServer that serves a fixed three-item RSS document. Each test builds
 * a manager with a listener that logs its callbacks, then runs update. That helper checks that a
 * second update is refused while one runs and idles until the status leaves Updating. The tests
 * then compare the log and the item keys in list order.
 */
package com.brilalio.RSS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.weltalor.download.DownloadManager;

@RunWith(RobolectricTestRunner.class)
public class FeedManagerTest {

    /**
     * Base of the item links in the backend's news feed; those links become the items' keys.
     */
    private static final String NEWS = "http://localhost:18765/app/demo/news/";

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();
    /**
     * Holds "update N" with the manager's item count, or "fail", one entry for each published run.
     */
    private final List<String> events = new ArrayList<String>();
    private final FeedManager.Listener listener = new FeedManager.Listener() {
        public void onRSSFeedManagerUpdate(FeedManager manager) {
            events.add("update " + manager.count());
        }

        public void onRSSFeedManagerFail(FeedManager manager) {
            events.add("fail");
        }
    };

    /** A feed downloaded from the backend, its items sorted by date (and inverse), listeners told. */
    @Test
    public void downloadsParsesAndSortsFeeds() throws Exception {
        FeedManager manager = manager("http://localhost:18765/app/demo/feeds/news_rss.xml");
        update(manager);
        assertEquals(Arrays.asList("update 2"), events);
        // Both keys are item links, since the feed's items give no guid.
        assertEquals(Arrays.asList(NEWS + "ports.html", NEWS + "season.html"), keys(manager));
        assertEquals("Die Saison beginnt", manager.getElement(NEWS + "season.html").getSummary());
        assertNotNull(manager.getLastUpdate());

        manager.setInverseOrder(true);
        update(manager);
        assertEquals(Arrays.asList(NEWS + "season.html", NEWS + "ports.html"), keys(manager));
    }

    /** A download that fails (404) is reported and ends the run; no update starts while one runs. */
    @Test
    public void failedDownloadIsReported() throws Exception {
        FeedManager manager = manager("http://localhost:18765/app/demo/feeds/missing.xml");
        update(manager);
        assertEquals(Arrays.asList("fail"), events);
        assertSame(FeedManager.Status.Failed, manager.getStatus());
        assertEquals(0, manager.count());
        // A failed run leaves the manager free, so the next update is accepted.
        assertTrue(manager.update());
    }

    /**
     * With two feeds: a run publishes once, when both are in, all their items together; a
     * failed run does not block the next, which starts afresh.
     */
    @Test
    public void twoFeedsPublishTogetherAndAFailedRunDoesNotBlockTheNext() throws Exception {
        HttpServer server = threeItems();
        try {
            FeedManager manager = new FeedManager(new DownloadManager(), Arrays.asList(
                    new FeedRequest(new URL("http://localhost:18765/app/demo/feeds/news_rss.xml")),
                    new FeedRequest(new URL("http://localhost:" + server.getAddress().getPort() + "/feeds/test.xml"))));
            manager.addListener(listener);
            // With the backend stopped, the first feed fails; the whole run reports a single fail
            // even though the second feed loads.
            backend.stop();
            update(manager);
            assertEquals(Arrays.asList("fail"), events);

            backend.start();
            update(manager);
            // After restarting, 2 backend items plus 3 local items give 5, all published in one
            // update.
            assertEquals(Arrays.asList("fail", "update 5"), events);
            assertSame(FeedManager.Status.OK, manager.getStatus());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Keys are the guid, else the link resolved against the feed's URL, else the title; an item
     * without a date counts as 1970; removing past items keeps the future ones.
     */
    @Test
    public void keysUndatedAndFutureItems() throws Exception {
        HttpServer server = threeItems();
        try {
            // The port is the one the system assigned when the server was created.
            String base = "http://localhost:" + server.getAddress().getPort() + "/feeds/";
            FeedManager manager = manager(base + "test.xml");
            update(manager);
            // Oldest first: the undated item keys on its title, having no guid or link; the past
            // item keys on its link resolved against base; the future item keys on its guid.
            assertEquals(Arrays.asList("Undated", base + "past.html", "g-future"), keys(manager));
            assertEquals(0, manager.elementAt(0).getDate().getTime());

            // Only the item dated after now is left.
            manager.setRemovePastFeeds(true);
            update(manager);
            assertEquals(Arrays.asList("g-future"), keys(manager));
        } finally {
            server.stop(0);
        }
    }

    /** A server of a feed of three items, at any path. */
    private static HttpServer threeItems() throws Exception {
        // Port 0 lets the system pick a free port, so the test does not clash with the backend.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path gets the same body, so any feed URL on this server works.
        server.createContext("/", exchange -> {
            byte[] body = ("<rss><channel>"
                    + "<item><title>Future</title><link>f.html</link><guid>g-future</guid><pubDate>Fri, 01 Jan 2100 00:00:00 +0000</pubDate></item>"
                    + "<item><title>Past</title><link>past.html</link><pubDate>Mon, 15 Apr 2024 14:00:00 +0200</pubDate></item>"
                    + "<item><title>Undated</title><pubDate>soon</pubDate></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private FeedManager manager(String url) throws Exception {
        FeedManager manager = new FeedManager(new DownloadManager(), new FeedRequest(new URL(url)));
        manager.addListener(listener);
        return manager;
    }

    private static void update(FeedManager manager) throws Exception {
        assertTrue(manager.update());
        assertFalse(manager.update());
        // Waits for the run to finish, for at most 30000 ms.
        AppRun.idleUntil(() -> manager.getStatus() != FeedManager.Status.Updating, 30000);
    }

    private static List<Object> keys(FeedManager manager) {
        List<Object> keys = new ArrayList<Object>();
        for (Feed feed : manager.allElements()) {
            keys.add(feed.getKeyIdentifier());
        }
        return keys;
    }
}
