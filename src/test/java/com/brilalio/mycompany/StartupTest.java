/*
 * Tests the start-up path from LoginActivity through InitialLoadActivity to MainCompanyActivity,
 * against the rule's backend. AppRun.start opens a screen, and AppRun.follow waits up to WAIT for
 * the next activity it starts. The tests compare the company's DataStatus, its stored files and
 * the failure toast across four cases: a first load, a failed first load with retry, a restart
 * with local data, and a restart whose due update fails. A restart is simulated by clearing the
 * application's company field, so the next load rebuilds it from stored files.
 */
package com.brilalio.mycompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.brilalio.content.AbstractUpdatableManager.DataStatus;
import com.brilalio.content.ExtraData;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.FeedManager;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.weltalor.util.IOUtils;

/** The access gate, the first load (and its failure) and a later start (and its failed update). */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * This is the upper bound in milliseconds for full loads and follows, which download every
     * feed.
     */
    private static final long WAIT = 60000;
    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    private static void assertDownloaded(ExtraData data) {
        // Data that is not part of the manager update may be missing. Anything included in the
        // update must exist as a file. The file path is the failure message.
        assertTrue(data.filepath, !data.isIncludedInManagerUpdate() || data.existsFile());
    }

    @Test
    public void loginWithoutCodeHandsOnToInitialLoad() throws Exception {
        LoginActivity login = AppRun.start(LoginActivity.class, null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // With no code, login hands straight on to the initial load. It finishes itself, so going
        // back does not return to it.
        assertEquals(InitialLoadActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void firstLoadDownloadsEverythingThenOpensMainScreen() throws Exception {
        InitialLoadActivity load = AppRun.start(InitialLoadActivity.class, null);
        MainCompanyActivity main = (MainCompanyActivity) AppRun.follow(load, WAIT);
        Company company = load.getCompany();
        assertEquals(DataStatus.Updated, company.getDataStatus());
        // The company's main file must exist under its local path once the load is done.
        assertTrue(IOUtils.GetFile(256, company.getLocalPath(), load).exists());
        for (ExtraData data : company.getExtraDatas().values()) {
            assertDownloaded(data);
        }
        assertEquals(4, company.count());
        for (FeedManager<?> feed : company.allElements()) {
            // Each feed must be Updated and non-empty. Its unique id is the failure message.
            assertEquals(feed.getUniqueId(), DataStatus.Updated, feed.getDataStatus());
            assertTrue(feed.getUniqueId(), feed.count() > 0);
            for (ExtraData data : feed.getExtraDatas().values()) {
                assertDownloaded(data);
            }
        }

        // the start screen, once done, no longer follows the company's updates
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_update));
        CompanyScreens.until(() -> main.getString(R.string.update_finished).equals(ShadowToast.getTextOfLatestToast()));
        // Once the update has finished, the old load screen has started nothing, so it did not
        // react to the update.
        assertNull(shadowOf(load).getNextStartedActivity());
    }

    @Test
    public void failedFirstLoadShowsErrorAndTryAgainRetries() throws Exception {
        backend.stop(); // the backend is down at first
        InitialLoadActivity load = AppRun.start(InitialLoadActivity.class, null);
        View error = load.findViewById(R.id.errorLayout);
        // The error layout becomes visible after the failed load. Status Empty shows that nothing
        // was ever stored.
        AppRun.idleUntil(() -> error.getVisibility() == View.VISIBLE, WAIT);
        assertEquals(load.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(DataStatus.Empty, load.getCompany().getDataStatus());

        backend.start();
        load.findViewById(R.id.tryAgainButton).performClick();
        // The tap hides the error at once, before the retried load completes.
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(AppRun.follow(load, WAIT) instanceof MainCompanyActivity);
        assertEquals(DataStatus.Updated, load.getCompany().getDataStatus());
    }

    @Test
    public void laterStartWithLocalDataGoesStraightToMainScreen() throws Exception {
        // A full first load stores the files and the update time. The backend is then stopped, so
        // later starts can only use local data.
        CompanyScreens.mainScreen();
        backend.stop();
        // a new process: the company is built again from the stored files and update time
        ((CompanyApplication) RuntimeEnvironment.getApplication()).company = null;
        InitialLoadActivity load = AppRun.start(InitialLoadActivity.class, null);
        assertTrue(AppRun.follow(load, WAIT) instanceof MainCompanyActivity);
        Company company = load.getCompany();
        assertEquals(DataStatus.Updated, company.getDataStatus());
        assertEquals(4, company.count());

        // an update is due and fails: the start goes on with the data held
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(load);
        for (String key : prefs.getAll().keySet()) {
            // Each Company_ preference is overwritten with 1, which makes an update due on the
            // next start. The backend is still down, so that update fails.
            if (key.startsWith("Company_")) prefs.edit().putLong(key, 1).commit();
        }
        ((CompanyApplication) RuntimeEnvironment.getApplication()).company = null;
        load = AppRun.start(InitialLoadActivity.class, null);
        assertTrue(AppRun.follow(load, WAIT) instanceof MainCompanyActivity);
        // The start still reaches the main screen, now with status Outdated and the failure toast.
        assertEquals(DataStatus.Outdated, load.getCompany().getDataStatus());
        assertEquals(load.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
    }
}
