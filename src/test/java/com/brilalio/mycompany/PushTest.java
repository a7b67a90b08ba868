/*
 * Tests the push path through GCMIntentService. An incoming message intent must turn into a
 * notification, and a registration intent must lead PushUpdater to post the device's fields to the
 * test backend. handle() runs the service once on one intent, synchronously. receive() then reads
 * every notification from the shadow NotificationManager. awaitRegistrations() idles until the
 * backend has recorded enough posts, then returns all of them.
 */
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();
    /**
     * The Robolectric application is cast once per test instance. It supplies the shadow service
     * queue, the preferences and the PushUpdater.
     */
    private final CompanyApplication app = (CompanyApplication) RuntimeEnvironment.getApplication();

    /** A push message becomes a notification that opens InitialLoadActivity, replacing the one shown (id 0). */
    @Test
    public void messageBecomesNotificationOpeningInitialLoad() {
        // The first message is sent only so that the second can replace it. A single remaining
        // notification proves both use the same id.
        receive(new Intent().putExtra("message", "First"));
        List<Notification> shown = receive(new Intent().putExtra("message", "Boarding at 17:00"));
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("MyCompany", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boarding at 17:00", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New message from MyCompany", notification.tickerText.toString());
        // FLAG_AUTO_CANCEL is tested by masking, since other flag bits may be set too.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(InitialLoadActivity.class.getName(), open.getComponent().getClassName());
    }

    /** The registration started at application start makes PushUpdater post the device's data with the app id. */
    @Test
    public void registrationPostsDeviceDataToBackend() throws Exception {
        // Application start queues the registration as a started service. Taking it from the
        // shadow queue and handling it is how registration runs here.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        handle(registration);
        Map<String, String> posted = awaitRegistrations(1).get(0);
        // Each posted key must match its source: t the id GCMRegistrar stored, d the updater's
        // device id, l the default locale's language.
        assertTrue(posted.get("t").startsWith("demo-sender:"));
        assertEquals(GCMRegistrar.getRegistrationId(app), posted.get("t"));
        assertEquals(app.getPushUpdater().getDeviceId(), posted.get("d"));
        assertEquals(Locale.getDefault().getLanguage(), posted.get("l"));
        assertEquals("1", posted.get("v"));
        assertEquals("android", posted.get("p"));
        assertEquals("demo", posted.get("a"));
    }

    /**
     * A registration error registers nothing; an already registered device is registered on the
     * server again at once, with its stored token and device id, without asking GCM.
     */
    @Test
    public void registrationErrorAndKnownRegistration() throws Exception {
        // The start-up registration is removed from the queue, so that the later assertNull sees
        // only what Initialize starts.
        shadowOf(app).getNextStartedService();
        handle(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));

        // Writing regId into GCM's preferences makes the device count as registered. commit()
        // writes synchronously, so Initialize sees the value.
        app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "known-id").commit();
        PushUpdater updater = new PushUpdater(app, app.getPushRegisterUrl(), "demo");
        // A second PushUpdater on the same application reports the same device id. The id is
        // therefore kept between instances, not made per instance.
        assertEquals(app.getPushUpdater().getDeviceId(), updater.getDeviceId());
        BaseGCMIntentService.Initialize(app, CompanyApplication.GetPushSenderId(), updater);
        // No started service means GCM was not asked again. The post that follows comes straight
        // from the stored token.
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
        // The service is created and onHandleIntent is called directly on the test thread. The
        // worker thread of an IntentService is skipped, so the effects are in place when this
        // returns.
        Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private List<Map<String, String>> awaitRegistrations(int count) throws Exception {
        // The wait is bounded at 30000 ms. The whole list is returned, which may hold more than
        // count entries.
        AppRun.idleUntil(() -> backend.getPushRegistrations().size() >= count, 30000);
        return backend.getPushRegistrations();
    }
}
