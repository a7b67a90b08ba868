/*
 * Checks the main screen after a full start through CompanyScreens.mainScreen. The tests cover the
 * action bar, the grid of feed cells, the gallery header and the startup log lines, then cell
 * recycling, how multi-image cells cope with a missing file, and what onLowMemory releases.
 * ReflectionHelpers reads private fields where a view offers no getter.
 */
package com.brilalio.mycompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.brilalio.mycompany.gallery.GalleryImageView;
import com.brilalio.mycompany.model.CellDescriptor;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.FeedManager;
import com.brilalio.mycompany.view.cell.CellAdapter;
import com.brilalio.mycompany.view.cell.MainCellView;
import com.brilalio.mycompany.view.cell.MainCellViewMultiple;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.weltalor.bitmap.AbstractBitmapManager;
import org.weltalor.bitmap.IndexedBitmaps;
import org.weltalor.download.DownloadManager;
import org.weltalor.download.MemoryDownload;

/** The main screen, and low memory. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();
    private MainCompanyActivity main;

    @Before
    public void openMainScreen() throws Exception {
        main = CompanyScreens.mainScreen();
    }

    private static boolean logged(String tag, String text) {
        // True if any log line under the tag contains the text as a substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mainScreenShowsTheCompanyData() throws Exception {
        Company company = main.getCompany();
        assertEquals(main.getString(R.string.actionbar_title), main.getSupportActionBar().getTitle());
        View bar = main.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        // The header colour is read from the container's private background field.
        ColorDrawable header = ReflectionHelpers.getField(bar, "mBackground");
        assertEquals(0xFF00468C, header.getColor());

        GridView grid = CompanyScreens.grid(main);
        int ready = 0;
        // Only feeds with a ready cell descriptor get a cell, and they appear in company order;
        // ready counts them and indexes the grid in step.
        for (FeedManager<?> feed : company.allElements()) {
            if (feed.isCellDescriptorReady()) {
                assertSame(feed.getCellDescriptor(), grid.getItemAtPosition(ready++));
            }
        }
        assertEquals(ready, grid.getAdapter().getCount());
        assertEquals(4, ready);

        GalleryImageView gallery = (GalleryImageView) main.findViewById(R.id.galleryImage);
        assertEquals(3, gallery.getGalleryElements().size());
        ImageView image = (ImageView) gallery.findViewById(R.id.image0);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        assertTrue(logged("InterstitialAd", "Ad shown for " + main.getString(R.string.interstitial_admob_unit_id)));
        assertTrue(logged("Analytics", "&ec=app_event, &ea=app_started"));
    }

    @Test
    public void cellsAreRecycledByKindAndShowTheirOwnFeedsImages() throws Exception {
        GridView grid = CompanyScreens.grid(main);
        CellAdapter cells = (CellAdapter) grid.getAdapter();
        CellDescriptor ship = (CellDescriptor) cells.getItem(0);
        assertEquals(CellDescriptor.CellType.Multiple2x2, ship.getCellType());
        // There are two view types, and the first two cells are of different kinds, so a view is
        // only recycled into a cell of its own kind.
        assertEquals(2, cells.getViewTypeCount());
        assertNotEquals(cells.getItemViewType(0), cells.getItemViewType(1));

        // a single-image cell recycled for another feed shows that feed's image
        View single = cells.getView(1, null, grid);
        ImageView image = (ImageView) single.findViewById(R.id.image);
        Bitmap news = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Reusing cell 1's view for cell 2 must replace the bitmap it showed.
        cells.getView(2, single, grid);
        assertNotSame(news, ((BitmapDrawable) image.getDrawable()).getBitmap());

        // a missing image file leaves no slot of the 2x2 cell empty
        Random random = ReflectionHelpers.getStaticField(MainCellView.class, "RANDOM_GEN");
        IndexedBitmaps images = ship.getImages();
        String firstTried = images.getKeyAt(new Random(1).nextInt(images.size()));
        assertTrue(new File(URI.create(images.getBitmapManager().getAbsolutePathForKey(firstTried))).delete());
        MainCellViewMultiple multiple = new MainCellViewMultiple(main, null);
        random.setSeed(1);
        multiple.configure(ship);
        List<ImageView> slots = ReflectionHelpers.getField(multiple, "imageViews");
        for (ImageView slot : slots) {
            // Every slot still gets a bitmap, so configure fills the slots even though one image
            // file is gone.
            assertNotNull(((BitmapDrawable) slot.getDrawable()).getBitmap());
        }
    }

    @Test
    public void lowMemoryReleasesBitmapsAndFinishedDownloads() throws Exception {
        String key = main.getCompany().getGalleryDescriptor().getElements().get(0).getImageKey();
        AbstractBitmapManager bitmaps = main.getBitmapManager();
        Bitmap cached = bitmaps.get(key);
        // While it is cached, the same key returns the same bitmap object.
        assertSame(cached, bitmaps.get(key));
        final DownloadManager downloads = main.getNudgeApplication().getDownloadManager();
        // A request for a missing file fails, leaving one finished download for onLowMemory to
        // release.
        downloads.queueRequest(new MemoryDownload.Request(new URL("http://localhost:18765/missing.xml")));
        downloads.resume();
        CompanyScreens.until(() -> downloads.getFailedCount() == 1);

        main.getApplication().onLowMemory();
        assertEquals(0, downloads.getFailedCount());
        // After low memory the failed download is gone and the bitmap is loaded anew as a
        // different object.
        assertNotSame(cached, bitmaps.get(key));
    }
}
