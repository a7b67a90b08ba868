package com.brilalio.mycompany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.valranor.mycompany.kreuzfahrt.AppRun;
import com.valranor.mycompany.kreuzfahrt.GCMIntentService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final BackendServer backend = new BackendServer();
    private CompanyApplication app;

    @Before
    public void setUp() throws Exception {
        backend.start();
        app = (CompanyApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Job 11: a push message becomes a notification that opens InitialLoadActivity. */
    @Test
    public void messageBecomesNotificationOpeningInitialLoad() {
        Notification notification = receive(new Intent().putExtra("message", "Boarding at 17:00")).get(0);
        assertEquals("MyCompany", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boarding at 17:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New message from MyCompany", notification.tickerText.toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(InitialLoadActivity.class.getName(), open.getComponent().getClassName());
    }

    /** Job 11: the registration started at application start makes PushUpdater post the device's data with the app id. */
    @Test
    public void registrationPostsDeviceDataToBackend() throws Exception {
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        handle(registration);
        Map<String, String> posted = awaitRegistrations(1).get(0);
        assertTrue(posted.get("t").startsWith("demo-sender:"));
        assertEquals(GCMRegistrar.getRegistrationId(app), posted.get("t"));
        assertEquals(app.getPushUpdater().getDeviceId(), posted.get("d"));
        assertEquals(Locale.getDefault().getLanguage(), posted.get("l"));
        assertEquals("1", posted.get("v"));
        assertEquals("android", posted.get("p"));
        assertEquals("demo", posted.get("a"));
    }

    /** Each message replaces the one shown (id 0); a message without text still notifies, with no text. */
    @Test
    public void laterMessageReplacesNotification() {
        receive(new Intent().putExtra("message", "First"));
        List<Notification> shown = receive(new Intent().putExtra("from", "demo-sender"));
        assertEquals(1, shown.size());
        assertNull(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * A registration error registers nothing; an already registered device is registered on the
     * server again at once, with its stored token and device id, without asking GCM.
     */
    @Test
    public void registrationErrorAndKnownRegistration() throws Exception {
        shadowOf(app).getNextStartedService();
        handle(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));

        app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "known-id").commit();
        PushUpdater updater = new PushUpdater(app, app.getPushRegisterUrl(), "demo");
        assertEquals(app.getPushUpdater().getDeviceId(), updater.getDeviceId());
        BaseGCMIntentService.Initialize(app, CompanyApplication.GetPushSenderId(), updater);
        assertNull(shadowOf(app).getNextStartedService());
        Map<String, String> posted = awaitRegistrations(1).get(0);
        assertEquals("known-id", posted.get("t"));
        assertEquals(updater.getDeviceId(), posted.get("d"));
    }

    private List<Notification> receive(Intent message) {
        handle(message);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Runs GCMIntentService with the intent, as Android runs a started IntentService. */
    private static void handle(Intent intent) {
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private List<Map<String, String>> awaitRegistrations(int count) throws Exception {
        AppRun.idleUntil(() -> backend.getPushRegistrations().size() >= count, 30000);
        return backend.getPushRegistrations();
    }
}
