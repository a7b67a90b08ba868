/*
 * Drives the ship feed through the real main screen, starting every test from mainScreen. Each
 * test taps the ship's cell and then walks the pushed fragments by tapping list rows, sending back
 * keys, or handing links to the article's WebViewClient as if the page had been clicked. Results
 * are read through Robolectric shadows: the navigation stack size, started intents, toasts and
 * alert dialogs. When a contact is added, a stub contacts provider records the rows written.
 */
package com.brilalio.mycompany;

import static com.brilalio.mycompany.CompanyScreens.listens;
import static com.brilalio.mycompany.CompanyScreens.mainScreen;
import static com.brilalio.mycompany.CompanyScreens.navigation;
import static com.brilalio.mycompany.CompanyScreens.nextChosen;
import static com.brilalio.mycompany.CompanyScreens.tapCell;
import static com.brilalio.mycompany.CompanyScreens.top;
import static com.brilalio.mycompany.CompanyScreens.until;
import static com.valranor.mycompany.kreuzfahrt.AppRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalio.NudgeFragment;
import com.brilalio.content.AbstractUpdatableManager.DataStatus;
import com.brilalio.content.AbstractUpdatableManager.DownloadStatus;
import com.brilalio.content.ExtraData;
import com.brilalio.mycompany.gallery.GalleryActivity;
import com.brilalio.mycompany.hierarchical.GalleryArticleDetailFragment;
import com.brilalio.mycompany.hierarchical.HierarchicalDataCollectionFragment;
import com.brilalio.mycompany.hierarchical.HierarchicalListFragment;
import com.brilalio.mycompany.hierarchical.HierarchicalManager;
import com.brilalio.mycompany.hierarchical.WebViewDetailFragment;
import com.brilalio.mycompany.model.FeedManager;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ContactsProviderStub;

/** The hierarchical feed "mca_ship", cells of feeds not loaded, attachments, gallery. */
@RunWith(RobolectricTestRunner.class)
public class HierarchicalFeedTest {

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();
    private MainCompanyActivity main;

    @Before
    public void start() throws Exception {
        main = mainScreen();
    }

    /** Taps a row of the list on top and returns the fragment then on top. */
    private NudgeFragment tapRow(int position) {
        // The list is looked up in whatever fragment is on top, so a row can only be tapped when
        // that fragment has an R.id.list view.
        shadowOf((ListView) top(main).getView().findViewById(R.id.list)).performItemClick(position);
        settle();
        return top(main);
    }

    private void back() {
        // Only a key down is sent; the stack sizes asserted after it show that this alone pops the
        // top fragment.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The article "Die Decks": the ship's cell, then the list's first row. */
    private View article() {
        tapCell(main, "mca_ship");
        // Row 0 of the ship list is the gallery article, which is what the cast expects.
        return ((GalleryArticleDetailFragment) tapRow(0)).getView();
    }

    /** Taps a link of the article's page as its WebView hands it to the app. */
    private static void tapLink(View article, String url) {
        WebView web = (WebView) article.findViewById(R.id.webView);
        // A true return means the app took the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        settle();
    }

    private static View page(ViewPager pager, int position) {
        // Gets the page's fragment straight from the adapter, so a page can be read without
        // swiping to it.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void tableListOpensEachChildAndBackPops() throws Exception {
        tapCell(main, "mca_ship");
        HierarchicalListFragment list = (HierarchicalListFragment) top(main);
        // The three rows are the article, the people pager and a web page, at positions 0, 1 and
        // 2.
        assertEquals(3, ((ListView) list.getView().findViewById(R.id.list)).getCount());

        ViewPager people = (ViewPager) ((HierarchicalDataCollectionFragment) tapRow(1)).getView().findViewById(R.id.pager);
        assertEquals("Anna Beispiel", people.getAdapter().getPageTitle(0));
        assertEquals("Ben Muster", people.getAdapter().getPageTitle(1));
        back();
        // After back, the stack holds the main fragment and the list again, and the list is
        // visible.
        assertEquals(2, navigation(main).getStackSize());
        assertTrue(list.isVisible());

        FeedManager<?> ship = main.getCompany().getFeedManager("mca_ship");
        NudgeFragment article = tapRow(0);
        assertTrue(article instanceof GalleryArticleDetailFragment);
        // The article registers with the ship manager while shown and is removed again on back.
        assertTrue(listens(article, ship));
        back();
        assertFalse("a closed article no longer listens", listens(article, ship));
        WebView facebook = (WebView) ((WebViewDetailFragment) tapRow(2)).getView().findViewById(R.id.webView);
        assertEquals("https://pages.example/facebook/index.php?id=demo&page=msdemo", shadowOf(facebook).getLastLoadedUrl());
        back();
        // A second back leaves the list and returns to the main fragment.
        back();
        assertTrue(top(main) instanceof MainCompanyFragment);
    }

    @Test
    public void personPageCallsMailsAndAddsTheContactOnce() throws Exception {
        // The stub is registered under the contacts authority before any tap, so the add-contact
        // inserts land in it.
        ContactsProviderStub contacts = Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        tapCell(main, "mca_ship");
        View anna = page((ViewPager) tapRow(1).getView().findViewById(R.id.pager), 0);
        // The person page shows the name in upper case.
        assertEquals("ANNA BEISPIEL", ((TextView) anna.findViewById(R.id.name)).getText().toString());

        anna.findViewById(R.id.call).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+49 40 66969102", call.getDataString());
        anna.findViewById(R.id.email).performClick();
        assertEquals("anna.beispiel@example.com", nextChosen(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        anna.findViewById(R.id.add_contact).performClick();
        assertEquals("Anna Beispiel was added to your contacts", ShadowToast.getTextOfLatestToast());
        List<ContentValues> rows = contacts.getDataRows(); // name, phone, email, photo
        assertEquals(4, rows.size());
        assertEquals("+49 40 66969102", rows.get(1).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        assertEquals("anna.beispiel@example.com", rows.get(2).getAsString(ContactsContract.CommonDataKinds.Email.DATA));
        // A second add finds the existing contact and only toasts, leaving a single raw contact.
        anna.findViewById(R.id.add_contact).performClick();
        assertEquals(main.getString(R.string.contact_add_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, contacts.getRawContacts().size());
    }

    @Test
    public void articleShowsItsHtmlAndRoutesItsLinks() throws Exception {
        View article = article();
        // The pattern checks that image sources point at local files, that the phone link uses the
        // plustel scheme, and that the attachment paragraph ends the body.
        String html = shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.matches("(?s).*<img src=\"file://[^\"]*/ship__deck_sun.png\">.*<a href=\"plustel://\\+494066969101\">.*"
                + "<p class=\"attachment\">Deckplan als PDF, eine Seite.</p></body></html>"));

        // A plustel link becomes a dial intent, wrapped in a chooser and rewritten to the tel
        // scheme.
        tapLink(article, "plustel://+494066969101");
        Intent call = nextChosen(main);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+494066969101", call.getDataString());
        tapLink(article, "mailto:crew@example.com");
        assertEquals("crew@example.com", nextChosen(main).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // An outside web link first raises a dialog showing its URL; only the positive button
        // starts the view intent.
        tapLink(article, "https://www.example.com/");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://www.example.com/", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("https://www.example.com/", nextChosen(main).getDataString());
    }

    @Test
    public void attachmentIsDownloadedThenOpenedByItsTypeAndAMissingOneToasts() throws Exception {
        ComponentName viewer = new ComponentName("com.example.pdf", "com.example.pdf.Viewer");
        // Registers an activity that handles application/pdf, so the app can find one to open the
        // downloaded file.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        View article = article();
        HierarchicalManager ship = (HierarchicalManager) main.getCompany().getFeedManager("mca_ship");
        ExtraData plan = ship.getElementForPath(new int[] {0, 0}).getAttachmentWithRemoteId("mca_att_plan").getExtraData();
        // Deleting the local copy makes the attachment link download it again.
        plan.deleteFile();

        tapLink(article, "attachment://mca_att_plan");
        // no WiFi here: the app asks first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FragmentManager fm = main.getSupportFragmentManager();
        // Runs main-looper tasks one at a time, up to 100, until DownloadFragment is added, so its
        // presence is seen before the download finishes and removes it.
        for (int i = 0; i < 100 && fm.findFragmentByTag("DownloadFragment") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            fm.executePendingTransactions();
        }
        assertTrue(fm.findFragmentByTag("DownloadFragment").isAdded());
        // The open intent only comes after the download, so by then the file exists and
        // DownloadFragment is gone.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent open = nextChosen(main);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getDataString(), open.getDataString().matches("file:///.*/deckplan.pdf"));
        assertTrue(plan.existsFile());
        assertNull(fm.findFragmentByTag("DownloadFragment"));

        // An id with no matching attachment only raises a toast.
        tapLink(article, "attachment://mca_att_none");
        assertEquals(main.getString(R.string.error_attachment_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cellOfAFeedNotLoadedLoadsOrUpdatesItAndThePortalOpensItsUrl() throws Exception {
        FeedManager<?> ship = main.getCompany().getFeedManager("mca_ship");
        // With its files deleted the feed is Outdated, and tapping its cell starts a download
        // instead of pushing a fragment, so the stack stays at 1.
        ship.deleteContentFiles(false);
        tapCell(main, "mca_ship");
        assertEquals(DataStatus.Outdated, ship.getDataStatus());
        assertEquals(1, navigation(main).getStackSize());
        until(() -> ship.getDownloadStatus() == DownloadStatus.Ready);

        ship.deleteContentFiles(true);
        // After deleteContentFiles(true) a tap only updates the feed; once it is Updated, the next
        // tap pushes the list and the stack grows to 2.
        tapCell(main, "mca_ship");
        until(() -> ship.getDataStatus() == DataStatus.Updated);
        assertEquals(1, navigation(main).getStackSize());
        tapCell(main, "mca_ship");
        assertEquals(2, navigation(main).getStackSize());

        tapCell(main, "mca_encw807t6i");
        // This cell has no content screen; tapping it starts a view intent for its URL.
        Intent portal = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("http://www.school-portal.example", portal.getDataString());
    }

    @Test
    public void articleImageOpensTheGalleryWhoseTextPanelExpandsAndCollapses() throws Exception {
        ViewPager images = (ViewPager) article().findViewById(R.id.imagePager);
        // Moving the image pager to page 1 before the tap makes the gallery open at index 1.
        images.setCurrentItem(1);
        settle();
        images.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent is started by hand, because the shadow only records it and does not
        // launch it.
        GalleryActivity gallery = AppRun.start(GalleryActivity.class, intent);
        settle();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Page 0 is read while page 1 is current; its text panel starts hidden, then the toggle
        // shows it with a nonzero height and hides it again.
        View page = page(pager, 0);
        View panel = page.findViewById(R.id.textContainer);
        assertEquals("Sonnendeck", ((TextView) page.findViewById(R.id.description)).getText().toString());
        assertEquals(View.GONE, panel.getVisibility());
        page.findViewById(R.id.toggleButton).performClick();
        settle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.getHeight() > 0);
        page.findViewById(R.id.toggleButton).performClick();
        settle();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
