/*
 * Test helpers that drive the whole app through Robolectric. The Backend rule wraps each test in
 * start and stop calls inherited from BackendServer. start builds an activity and runs it through
 * its full lifecycle. follow polls through idleUntil for the intent an activity asks to start,
 * then builds that activity, so a caller can walk from screen to screen. settle advances the main
 * looper by one second. describe and screenshot turn the current window into text lines and a PNG
 * file. idleUntil mixes looper idling with real sleeps, so work on other threads keeps running
 * between checks.
 */
package com.valranor.mycompany.kreuzfahrt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;

import stubs.BackendServer;

/**
 * Runs the app as Android would under Robolectric: activities started from the intents the app
 * sends, the main looper idled while the real downloads run on their threads.
 */
public final class AppRun {

    private AppRun() {}

    /** The backend stand-in as a JUnit @Rule: it runs around each test, its @Before and @After. */
    public static class Backend extends BackendServer implements TestRule {
        public Statement apply(final Statement test, Description description) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    // stop runs in finally, so the server is stopped even when the test throws or
                    // fails an assertion.
                    start();
                    try {
                        test.evaluate();
                    } finally {
                        stop();
                    }
                }
            };
        }
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() runs the activity through create, start, postCreate, resume and visible, so the
        // returned activity is already resumed and attached to its window.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Idles the main looper until the condition holds; fails after the given time. */
    public static void idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        // The deadline is in wall-clock milliseconds. The condition is checked before the deadline
        // is tested, so it is tried at least once even when millis is 0, and a condition that
        // holds on the last round still passes.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not reached in " + millis + " ms");
            }
            // Sleeping between rounds gives background threads time to make progress instead of
            // spinning on idle(); each failed round costs at least 20 ms.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper past the slide animations. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the next activity that the given one starts, and starts it. */
    @SuppressWarnings("unchecked")
    public static Activity follow(final Activity activity, long millis) throws Exception {
        // Anonymous classes can only capture effectively final locals, so the intent found inside
        // the Callable is passed out through this array.
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each call to follow
                // sees only starts not yet followed.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis);
        // The next activity's class is loaded by name from the intent's explicit component, so the
        // started intent must name one.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return start(c, next[0]);
    }

    /** The texts, images and list rows a screen shows, one line each. */
    public static String describe(View view) {
        StringBuilder b = new StringBuilder();
        describe(view, b);
        return b.toString();
    }

    private static void describe(View v, StringBuilder b) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // At most one line is written per view, but a ViewGroup's children are still visited, so
        // an AdapterView's row count is followed by the texts of its visible rows.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append("  text: ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            b.append("  image: ").append(v.getClass().getSimpleName()).append(' ')
                    .append(((ImageView) v).getDrawable().getIntrinsicWidth()).append('x')
                    .append(((ImageView) v).getDrawable().getIntrinsicHeight()).append('\n');
        } else if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            b.append("  ").append(v.getClass().getSimpleName()).append(" rows: ")
                    .append(((AdapterView<?>) v).getAdapter().getCount()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), b);
            }
        }
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View v = activity.getWindow().getDecorView();
        // A view not yet laid out has a width or height of 0, which createBitmap rejects, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory; mkdirs' result is ignored, so a folder
        // that cannot be made shows up as the FileOutputStream's exception.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
