/*
 * Shared steps for the screen tests, all built around one MainCompanyActivity. mainScreen starts
 * the load activity, follows it for up to 120000 ms to the main activity, and then waits until the
 * grid has laid out at least one cell. The other helpers read that activity's grid and navigation
 * stack, tap a cell by feed id, check listener registration and unwrap chooser intents.
 */
package com.brilalio.mycompany;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.brilalio.NavigationFragment;
import com.brilalio.NudgeFragment;
import com.brilalio.mycompany.model.CellDescriptor;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.weltalor.listener.Listenable;

/** Shared steps of the screen tests: the app's way to its main screen, waiting, taps. */
public final class CompanyScreens {

    private CompanyScreens() {}

    /** Starts InitialLoadActivity, lets its company update run and follows it to the main screen. */
    public static MainCompanyActivity mainScreen() throws Exception {
        MainCompanyActivity main = (MainCompanyActivity) AppRun.follow(AppRun.start(InitialLoadActivity.class, null), 120000);
        until(() -> grid(main).getChildCount() > 0);
        return main;
    }

    /** Idles the main looper, advancing its clock (delayed posts, animations), until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        AppRun.idleUntil(() -> {
            // Each poll moves the looper clock 100 ms before testing the condition, so a condition
            // that depends on a delayed post still comes true; the wait gives up after 60000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        }, 60000);
    }

    public static GridView grid(MainCompanyActivity main) {
        return (GridView) main.findViewById(R.id.grid);
    }

    public static NavigationFragment navigation(MainCompanyActivity main) {
        return (NavigationFragment) main.getCurrentFragment();
    }

    public static NudgeFragment top(MainCompanyActivity main) {
        return navigation(main).getTopFragment();
    }

    /** Taps the main grid's cell of the feed with the given id. */
    public static void tapCell(MainCompanyActivity main, String feedId) {
        GridView grid = grid(main);
        int i = 0;
        // The feedId must belong to a cell in the grid, because the scan stops only on a match.
        while (!((CellDescriptor) grid.getItemAtPosition(i)).getManager().getUniqueId().equals(feedId)) {
            i++;
        }
        shadowOf(grid).performItemClick(i);
        AppRun.settle();
    }

    /** Whether the object is among the listeners of the manager. */
    public static boolean listens(Object listener, Listenable<?> manager) {
        // Listeners are held weakly, so the entry of a collected listener yields null and never
        // matches; the comparison is by identity.
        for (WeakReference<?> l : manager.getListeners()) {
            if (l.get() == listener) {
                return true;
            }
        }
        return false;
    }

    /** The intent inside the next chooser the activity started. */
    public static Intent nextChosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Fails unless the next started activity is a chooser; the intent it wraps is carried in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
