/*
 * Robolectric tests for NudgeActivity and NavigationFragment, driven through Host, a test activity
 * that reads a fragment class name, its arguments and a nav flag from its intent. The static
 * helpers build such intents, start hosts through AppRun and put content managers into the
 * application's map. After each step that changes fragments the tests call settle before
 * asserting. Titles reach the activity through the nudge.title argument, which titled and page
 * set, so getTitle shows which fragment is current.
 */
package com.brilalio;

import static com.valranor.mycompany.kreuzfahrt.AppRun.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.app.ActionBar;
import com.brilalio.content.IContentManager;
import com.brilalio.utils.R;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** NudgeActivity's navigation helpers and fragment restore, NavigationFragment's stack, kept on recreate. */
@RunWith(RobolectricTestRunner.class)
public class NudgeActivityTest {

    /** Test-only NudgeActivity: shows the fragment its intent names, in a NavigationFragment if asked. */
    public static class Host extends NudgeActivity {
        @Override
        public int getLayoutResource() { return R.layout.activity_full_fragment; }

        @Override
        protected NudgeFragment loadInternalFragments(Bundle savedState, Bundle extras) {
            // The base result is kept when the activity is being restored or the intent names no
            // fragment; only a fresh start builds the named fragment.
            NudgeFragment f = super.loadInternalFragments(savedState, extras);
            String name = extras == null ? null : extras.getString("fragment");
            if (savedState == null && name != null) {
                // The class name and the args bundle come from the extras written by intent.
                f = (NudgeFragment) Fragment.instantiate(this, name, extras.getBundle("args"));
                // With nav set, the named fragment becomes the first entry of a
                // NavigationFragment's stack, and the NavigationFragment is what gets shown.
                if (extras.getBoolean("nav")) {
                    NavigationFragment nav = new NavigationFragment();
                    nav.setInitialFragment(f);
                    f = nav;
                }
            }
            return f;
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            // Stores the current fragment's restore info under nudge.currentFragmentInfo; the
            // recreate test checks that the fragment comes back from this.
            outState.putSerializable("nudge.currentFragmentInfo", getCurrentFragment().getRestoreInfo());
        }
    }

    public static class Page extends NudgeFragment {}

    public static Intent intent(Class<? extends NudgeFragment> fragment, Bundle args, boolean nav) {
        return new Intent(RuntimeEnvironment.getApplication(), Host.class)
                .putExtra("fragment", fragment.getName()).putExtra("args", args).putExtra("nav", nav);
    }

    public static Host host(Class<? extends NudgeFragment> fragment, Bundle args, boolean nav) {
        Host h = AppRun.start(Host.class, intent(fragment, args, nav));
        settle();
        return h;
    }

    public static void register(String key, IContentManager<?> manager) {
        ((NudgeApplication) RuntimeEnvironment.getApplication()).contentManagers.put(key, manager);
    }

    static Bundle titled(String title) {
        Bundle b = new Bundle();
        b.putString("nudge.title", title);
        return b;
    }

    static Page page(String title) {
        Page p = new Page();
        p.setArguments(titled(title));
        return p;
    }

    static boolean homeAsUp(NudgeActivity a) {
        // Masks out the home-as-up bit of the action bar's display options, since several options
        // share that int.
        return (a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void navigationHelpers() {
        Host a = host(Page.class, titled("A"), false);
        ShadowActivity shadow = shadowOf(a);
        assertEquals("A", a.getTitle());
        // A plain start marks the new intent as secondary and not sliding.
        a.startActivity(Host.class);
        Intent started = shadow.getNextStartedActivity();
        assertTrue(started.getBooleanExtra("nudge.secondary", false));
        assertFalse(started.getBooleanExtra("nudge.slide", false));

        // A slide start sets the slide extra and the right-in, left-out transition.
        a.slideActivity(Host.class);
        started = shadow.getNextStartedActivity();
        assertTrue(started.getBooleanExtra("nudge.slide", false));
        assertEquals(R.anim.slide_in_right, shadow.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_left, shadow.getPendingTransitionExitAnimationResourceId());
        // The slid-in activity shows home as up, and finishing it plays the opposite transition,
        // left-in and right-out.
        Host b = AppRun.start(Host.class, started);
        assertTrue(homeAsUp(b));
        b.finish();
        assertEquals(R.anim.slide_in_left, shadowOf(b).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_out_right, shadowOf(b).getPendingTransitionExitAnimationResourceId());

        // A replacing start clears the task, is not secondary and finishes the current activity.
        a.replaceActivity(Host.class);
        started = shadow.getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertFalse(started.getBooleanExtra("nudge.secondary", true));
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreateRestoresTheCurrentFragment() {
        ActivityController<Host> c = Robolectric.buildActivity(Host.class, intent(Page.class, titled("Kept"), false)).setup();
        // Recreating passes saved state, so loadInternalFragments no longer instantiates the Page;
        // it must come back from the saved restore info.
        c.recreate();
        settle();
        NudgeFragment f = c.get().getCurrentFragment();
        assertTrue(f instanceof Page);
        assertTrue(f.isAdded());
        assertEquals("Kept", c.get().getTitle());

        // The second half repeats the check with a two-entry navigation stack.
        c = Robolectric.buildActivity(Host.class, intent(Page.class, titled("A"), true)).setup();
        ((NavigationFragment) c.get().getCurrentFragment()).pushFragment(page("B"));
        settle();
        c.recreate();
        settle();
        NavigationFragment nav = (NavigationFragment) c.get().getCurrentFragment();
        // Both entries survive recreation, and the top one, B, is shown and sets the title.
        assertEquals(2, nav.getStackSize());
        assertTrue(nav.getTopFragment().isAdded());
        assertEquals("B", c.get().getTitle());
        // Popping from two entries succeeds and gives the title back to A.
        assertTrue(nav.popFragment());
        settle();
        assertEquals("A", c.get().getTitle());
    }

    @Test
    public void navigationStackPushPopBackAndHome() {
        Host a = host(Page.class, titled("A"), true);
        NavigationFragment nav = (NavigationFragment) a.getCurrentFragment();
        NudgeFragment first = nav.getTopFragment();
        // At the initial fragment, home-as-up is off; it turns on once something has been pushed.
        assertFalse(homeAsUp(a));
        Page b = page("B");
        nav.pushFragment(b);
        settle();
        assertSame(b, nav.getTopFragment());
        // A push hides the previous fragment rather than removing it, so a pop can show it again.
        assertTrue(first.isHidden());
        assertTrue(b.isAdded());
        assertEquals("B", a.getTitle());
        assertTrue(homeAsUp(a));

        // Back pops the pushed fragment, removing it and showing the first one again.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        settle();
        assertSame(first, nav.getTopFragment());
        assertFalse(first.isHidden());
        assertFalse(b.isAdded());
        assertEquals("A", a.getTitle());
        assertFalse(homeAsUp(a));

        nav.pushFragment(page("C"));
        settle();
        // The home item also pops, taking the stack from two entries down to one without finishing
        // the activity.
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        settle();
        assertEquals(1, nav.getStackSize());
        assertFalse(a.isFinishing());
        // At the initial fragment the stack stays and home leaves the activity.
        assertFalse(nav.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertSame(first, nav.getTopFragment());
        assertTrue(a.isFinishing());
        // Once the stack is in use, setting an initial fragment throws IllegalStateException.
        try {
            nav.setInitialFragment(page("D"));
            fail();
        } catch (IllegalStateException expected) {}
    }
}
