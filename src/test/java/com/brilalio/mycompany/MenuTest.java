/*
 * Tests the main screen's options menu under Robolectric, against the local backend that the
 * AppRun.Backend rule provides. A test can stop and start that backend partway through. Each test
 * gets a fresh main screen in start(), taps a menu item through tapMenu, then checks the toast,
 * fragment, dialog or handed-on intent that the tap produced. The update test drives the activity
 * lifecycle by hand through Instrumentation. This shows how the screen and the company's updates
 * affect each other across pause, stop, restart and destroy.
 */
package com.brilalio.mycompany;

import static com.brilalio.mycompany.CompanyScreens.mainScreen;
import static com.brilalio.mycompany.CompanyScreens.nextChosen;
import static com.brilalio.mycompany.CompanyScreens.top;
import static com.brilalio.mycompany.CompanyScreens.until;
import static com.valranor.mycompany.kreuzfahrt.AppRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brilalio.content.AbstractUpdatableManager.DownloadStatus;
import com.brilalio.mycompany.contact.ContactFragment;
import com.brilalio.mycompany.imprint.ImprintFragment;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.weltalor.download.DownloadManager;
import org.weltalor.download.MemoryDownload;

/** The main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Each test starts with the backend running. stop() and start() switch it within a test, so
     * one run can check both a failed and a successful request.
     */
    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();
    private MainCompanyActivity main;

    @Before
    public void start() throws Exception {
        // The field is set before every test and is shared by tapMenu and the lifecycle calls that
        // follow.
        main = mainScreen();
    }

    private void tapMenu(int id) {
        // clickMenuItem returns whether the item was handled, so a wrong id fails here. settle()
        // then runs the pending work so the tap's effects can be checked.
        assertTrue(shadowOf(main).clickMenuItem(id));
        settle();
    }

    @Test
    public void updateToastsWhenFailedKeepingTheDataAndWhenFinished() throws Exception {
        backend.stop();
        tapMenu(R.id.menu_update);
        // With the backend down the failure toast is polled for. After it, no load dialog may
        // remain, and the company still counts 4, which shows the data held before the update is
        // kept.
        until(() -> main.getString(R.string.update_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LOAD_DIALOG"));
        assertEquals(4, main.getCompany().count());

        backend.start();
        tapMenu(R.id.menu_update);
        // the screen is left while the update runs, and comes back to no load dialog
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        screen.callActivityOnPause(main);
        screen.callActivityOnStop(main);
        // The finished toast is awaited while the activity is stopped, so the update ends with no
        // visible screen.
        until(() -> main.getString(R.string.update_finished).equals(ShadowToast.getTextOfLatestToast()));
        screen.callActivityOnRestart(main);
        screen.callActivityOnStart(main);
        screen.callActivityOnResume(main);
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LOAD_DIALOG"));

        // the company's extra data in, a feed's missing files are fetched; a later download is no update
        until(() -> main.getCompany().getDownloadStatus() == DownloadStatus.Ready);
        main.getCompany().getFeedManager("mca_ship").deleteContentFiles(false);
        // Exactly one new toast is expected once the extra data callback refetches the deleted
        // feed files. Later, a plain download that fails must leave that count unchanged.
        int toasts = ShadowToast.shownToastCount() + 1;
        main.onContentManagerExtraDataCompleted(main.getCompany(), false);
        until(() -> ShadowToast.shownToastCount() == toasts);
        DownloadManager downloads = main.getNudgeApplication().getDownloadManager();
        int failed = downloads.getFailedCount();
        // A request for a file the backend does not serve ends as a failure. This lets the test
        // wait on getFailedCount rather than on a fixed delay.
        downloads.queueRequest(new MemoryDownload.Request(new URL("http://localhost:18765/missing.xml")));
        downloads.resume();
        until(() -> downloads.getFailedCount() == failed + 1);
        assertEquals(toasts, ShadowToast.shownToastCount());

        // a destroyed screen no longer takes part in an update
        screen.callActivityOnPause(main);
        screen.callActivityOnStop(main);
        screen.callActivityOnDestroy(main);
        Date last = main.getCompany().getLastUpdate();
        // The dates are compared by reference. A new Date object shows the update ran to its end
        // even though the activity is destroyed, and the status is Ready afterwards.
        assertTrue(main.getCompany().update(true));
        until(() -> main.getCompany().getLastUpdate() != last);
        assertEquals(DownloadStatus.Ready, main.getCompany().getDownloadStatus());
    }

    @Test
    public void imprintShowsItsHtmlWithTheCommonCss() throws Exception {
        tapMenu(R.id.menu_imprint);
        ImprintFragment imprint = (ImprintFragment) top(main);
        // This reads the HTML string that was last handed to the WebView. The CSS is read from the
        // stub backend as UTF-8, so the inline style must match the served file exactly.
        String html = shadowOf((WebView) imprint.getView().findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        String css = new String(Files.readAllBytes(Paths.get("stubs/backend/app/demo/common.css")), "UTF-8");
        assertTrue(html, html.contains("<style type=\"text/css\">" + css + "</style>"));
        assertTrue(html, html.contains("<p>Demo Kreuzfahrt GmbH<br>Musterkai 1<br>20000 Hafenstadt</p>"));
        assertEquals("Impressum", main.getTitle().toString());
    }

    @Test
    public void contactDialogShowsAddressAndCallsAndMails() throws Exception {
        tapMenu(R.id.menu_contact);
        // The contact fragment is a child of the top fragment and is found by its tag.
        ContactFragment contact = (ContactFragment) top(main).getChildFragmentManager().findFragmentByTag("Contacto con tacto");
        Dialog dialog = contact.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Demo Kreuzfahrt GmbH", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Musterkai 1\n20000 Hafenstadt\nDeutschland", ((TextView) dialog.findViewById(R.id.address)).getText().toString());

        dialog.findViewById(R.id.call).performClick();
        Intent call = nextChosen(main);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The phone number is passed on as given in the data, spaces included.
        assertEquals("tel:0049 40 66969100", call.getData().toString());

        dialog.findViewById(R.id.email).performClick();
        Intent mail = nextChosen(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void locationShowsTheCoordinatesOnAMap() throws Exception {
        tapMenu(R.id.menu_location);
        Intent map = nextChosen(main);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Only the coordinates before '?' are checked; the query after it is not.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:53.54,9.97?"));
    }
}
