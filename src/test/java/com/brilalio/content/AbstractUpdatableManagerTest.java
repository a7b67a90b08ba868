/*
 * Robolectric tests of UpdatableManagerBase through Manager, a subclass that fetches a file from
 * the local backend, stores it as main.xml in location 256 and accepts it only if it holds a
 * company element. A dynamic proxy logs each listener callback's name with the onContentManager
 * prefix dropped, and awaitEvent idles until a given name appears. The tests then check
 * DataStatus, DownloadStatus and the stored file. They cover when an update is due, refusing
 * overlapping runs, what is kept after failed or invalid downloads, and fetching extra data files.
 */
package com.brilalio.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilalio.content.AbstractUpdatableManager.DataStatus;
import com.brilalio.content.AbstractUpdatableManager.DownloadStatus;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.weltalor.download.Download;
import org.weltalor.download.DownloadManager;
import org.weltalor.util.IOUtils;

@RunWith(RobolectricTestRunner.class)
public class AbstractUpdatableManagerTest {

    private static final String BASE = "http://localhost:18765/app/demo/";
    /**
     * Content that Manager accepts as main data; written straight into storage to stand for
     * earlier downloaded data.
     */
    private static final String VALID = "<company>local</company>";

    /** Main data is valid when it holds a company element. */
    private static class Manager extends UpdatableManagerBase<IContentElement> {
        Manager(String url) throws IOException {
            this(new DownloadManager(), url);
        }

        Manager(DownloadManager downloads, String url) throws IOException {
            super(downloads, new URL(BASE + url), RuntimeEnvironment.getApplication(), "main.xml");
        }

        /**
         * justUpdated is ignored, and a read error counts as invalid data.
         */
        protected boolean processMainData(InputStream data, boolean justUpdated) {
            try {
                return IOUtils.InputStreamToString(data).contains("<company>");
            } catch (IOException e) {
                return false;
            }
        }

        protected boolean includesDefaultDataInAssets() { return false; }
        protected boolean processExtraDataDownload(Download d) { return true; }
        public int getExtraDataLocation() { return 256; }
    }

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    @SuppressWarnings("unchecked")
    private final IUpdatableManagerListener<IUpdatableManager<IContentElement>> listener =
            (IUpdatableManagerListener<IUpdatableManager<IContentElement>>) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { IUpdatableManagerListener.class }, (p, m, a) -> {
                // For example onContentManagerStartsUpdate is logged as StartsUpdate; the proxy
                // returns null for every method.
                events.add(m.getName().replace("onContentManager", ""));
                return null;
            });

    /** Deletes the stored main data when a download completes, before a manager made later hears of it. */
    private final DownloadManager.Listener deleter = (DownloadManager.Listener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { DownloadManager.Listener.class }, (p, m, a) -> {
                // Only the download-completed callback acts; every other callback is ignored.
                if (m.getName().equals("onDownloadCompletedInManager")) {
                    IOUtils.DeleteFile(256, "main.xml", context);
                }
                return null;
            });

    private Manager manager(String url) throws IOException {
        Manager m = new Manager(url);
        m.addListener(listener);
        return m;
    }

    private String storedMainData() throws IOException {
        return IOUtils.InputStreamToString(IOUtils.GetInputStream(256, "main.xml", context));
    }

    private void awaitEvent(String event) throws Exception {
        AppRun.idleUntil(() -> events.contains(event), 30000);
    }

    @Test
    public void updateIsRecommendedADayAfterTheLastOne() throws Exception {
        Manager m = manager("company_main.xml");
        // With no stored update time, an update is recommended.
        assertTrue(m.isUpdateRecommended());
        long now = System.currentTimeMillis();
        m.saveLastUpdateTime(now - 1000);
        assertFalse(m.isUpdateRecommended());
        // A new manager reads the same stored time, so the time outlives the instance.
        assertFalse("the time is stored", manager("company_main.xml").isUpdateRecommended());
        // 24 hours and one second ago is past the one-day mark, so an update is due.
        m.saveLastUpdateTime(now - 24 * 3600 * 1000 - 1000);
        assertTrue(m.isUpdateRecommended());
        m.saveLastUpdateTime(now + 3600 * 1000);
        assertFalse("clock moved backwards", m.isUpdateRecommended());
        // A stored 0 reads back as no last update, as if none had ever been made.
        m.saveLastUpdateTime(0);
        assertNull(m.getLastUpdate());
        assertTrue(manager("company_main.xml").isUpdateRecommended());
    }

    @Test
    public void updateStartsOnlyWhenForcedOrDueAndNotRunning() throws Exception {
        Manager m = manager("company_main.xml");
        // A just-stored time makes an unforced update not due, so it is refused without any
        // callback.
        m.saveLastUpdateTime(System.currentTimeMillis());
        assertFalse(m.update(false));
        assertTrue(events.isEmpty());

        assertTrue(m.update(true));
        assertEquals(DownloadStatus.DownloadingMainData, m.getDownloadStatus());
        assertFalse("already running", m.update(true));
        awaitEvent("CompletedMainData");
        assertEquals("[StartsUpdate, CompletedMainData]", events.toString());
        assertEquals(DataStatus.Updated, m.getDataStatus());
        assertEquals(DownloadStatus.Ready, m.getDownloadStatus());
        // The stored file is the downloaded document, which begins with an XML declaration.
        assertTrue(storedMainData().startsWith("<?xml"));
    }

    @Test
    public void failedMainDataKeepsExistingDataAndLeavesEmptyDataEmpty() throws Exception {
        Manager empty = manager("missing.xml");
        // The download fails with no local data, so the data stays Empty while the manager returns
        // to Ready.
        assertTrue(empty.update(true));
        awaitEvent("FailedMainData");
        assertEquals(DataStatus.Empty, empty.getDataStatus());
        assertEquals(DownloadStatus.Ready, empty.getDownloadStatus());

        Files.write(IOUtils.GetFile(256, "main.xml", context).toPath(), VALID.getBytes(StandardCharsets.UTF_8));
        Manager loaded = manager("missing.xml");
        // The directly written file is loaded as Outdated data.
        assertTrue(loaded.loadLocalData());
        assertEquals(DataStatus.Outdated, loaded.getDataStatus());
        events.clear();
        assertTrue(loaded.update(true));
        awaitEvent("FailedMainData");
        assertEquals(DataStatus.Outdated, loaded.getDataStatus());
        // The failed download leaves both the status and the stored file as they were.
        assertEquals(VALID, storedMainData());

        // This file downloads fine but holds no company element, so processMainData rejects it.
        Manager invalid = manager("common.css");
        assertTrue(invalid.loadLocalData());
        events.clear();
        assertTrue(invalid.update(true));
        awaitEvent("CompletedMainData");
        assertEquals(DataStatus.Empty, invalid.getDataStatus());
        // The download completes, yet the data is reported Empty while the previous file is put
        // back in place.
        assertEquals("the backup is restored", VALID, storedMainData());

        DownloadManager downloads = new DownloadManager();
        downloads.addListener(deleter);
        // Its DownloadManager carries deleter, so the file is gone before this manager reads it.
        Manager unreadable = new Manager(downloads, "company_main.xml");
        unreadable.addListener(listener);
        events.clear();
        assertTrue(unreadable.update(true));
        awaitEvent("FailedMainData");
        assertEquals(DownloadStatus.Ready, unreadable.getDownloadStatus());
        // Even this failure returns the status to Ready, so a new forced run is accepted.
        assertTrue("a new run can start", unreadable.update(true));
    }

    @Test
    public void extraDataIsStoredUnderASafeNameAndFetchedWhenMissing() throws Exception {
        // Each space and parenthesis becomes an underscore: "my pic (1).jpg" turns into my, _,
        // pic, _, _, 1, _ followed by .jpg.
        assertEquals("my_pic__1_.jpg", ExtraData.SecureFilenameFromURL("http://a.b/img/my pic (1).jpg"));
        Manager m = manager("company_main.xml");
        ExtraData css = m.createExtraData(BASE + "common.css");
        // The stored path is the safe name of the URL's last segment, which is also the map key.
        assertEquals("common.css", css.filepath);
        m.getManagerExtraDatas().put(css.filepath, css);

        assertFalse(css.existsFile());
        // True because at least one registered file is missing from storage.
        assertTrue(m.beginExtraDataDownload());
        awaitEvent("ExtraDataCompleted");
        assertTrue(css.existsFile());
        assertFalse("stored files are not fetched again", m.beginExtraDataDownload());
        css.deleteFile();
        assertFalse(css.existsFile());

        // The css file was deleted, so the next run fetches it again together with this path,
        // which fails.
        ExtraData missing = m.createExtraData(BASE + "missing.png");
        m.getManagerExtraDatas().put(missing.filepath, missing);
        events.clear();
        assertTrue(m.beginExtraDataDownload());
        awaitEvent("ExtraDataCompletedWithErrors");
        assertFalse(events.contains("ExtraDataCompleted"));
        // The failing file does not stop the css file from being stored again.
        assertTrue(css.existsFile());
    }
}
