/*
 * Runs the app from LoginActivity to its main screen against BackendServer. Each screen is printed
 * and saved as a picture, then AppRun.follow builds whichever activity it starts, until a
 * MainCompanyActivity appears. The test then waits for the grid to fill, hands each service start
 * the app requested to GCMIntentService by hand, and waits until the backend records a push
 * registration.
 */
package com.valranor.mycompany.kreuzfahrt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.GridView;

import com.brilalio.mycompany.LoginActivity;
import com.brilalio.mycompany.MainCompanyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ContactsProviderStub;

/**
 * The app's start in its host here (see README): the backend stand-in on localhost, then
 * CompanyApplication and the manifest's launcher activity as Android starts them, followed until
 * the main screen shows its cells, and the push registration. Prints each screen and writes target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Rule
    public final AppRun.Backend backend = new AppRun.Backend();

    @Test
    public void start() throws Exception {
        // Registers ContactsProviderStub under the contacts authority, so queries the app makes
        // through ContactsContract reach it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Activity activity = AppRun.start(LoginActivity.class, null);
        int screen = 1;
        while (!(activity instanceof MainCompanyActivity)) {
            show(activity, screen++);
            // Up to 120 seconds are allowed for each screen to request the next one.
            activity = AppRun.follow(activity, 120000);
        }
        final GridView grid = (GridView) activity.findViewById(com.brilalio.mycompany.R.id.grid);
        // The grid counts as shown only once it has an adapter and at least one child view.
        AppRun.idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0, 60000);
        show(activity, screen);
        // Android starts the services the app asked for: the push registration reaches GCMIntentService.
        Intent service;
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // Each requested service is built, created and given its intent by a direct
            // onHandleIntent call on the test thread, so the loop handles registrations in the
            // order they were requested.
            Robolectric.buildService(GCMIntentService.class, service).create().get().onHandleIntent(service);
        }
        AppRun.idleUntil(() -> !backend.getPushRegistrations().isEmpty(), 60000);
        System.out.println("Push registration received by the backend: " + backend.getPushRegistrations());
    }

    private static void show(Activity activity, int screen) throws Exception {
        String name = screen + "-" + activity.getClass().getSimpleName();
        System.out.println("Screen " + name + " (title: " + activity.getTitle() + ")");
        System.out.print(AppRun.describe(activity.getWindow().getDecorView()));
        System.out.println("  picture: " + AppRun.screenshot(activity, name));
    }
}
