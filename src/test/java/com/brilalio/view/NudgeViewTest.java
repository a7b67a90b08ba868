/*
 * Checks two view helpers under Robolectric: CodeFormatter's static converters on one
 * bracket-markup string, and NudgeViewPager's handling of touches. The swipe test puts the pager
 * inside a ScrollView that records the last requestDisallowInterceptTouchEvent flag it receives,
 * so each touch shows both whether the pager consumed it and whether it blocked its parent.
 */
package com.brilalio.view;

import static org.junit.Assert.*;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CodeFormatter and NudgeViewPager's swipe rules. */
@RunWith(RobolectricTestRunner.class)
public class NudgeViewTest {

    @Test
    public void codeFormatter() {
        // The input has both a newline and a [br] tag, and each becomes <br> in HTML and \n in
        // plain text; the arrow -> becomes &rarr; or U+2192, and sub and sup content is wrapped in
        // two small tags.
        String text = "[b]Deck[/b]\nH[sub]2[/sub]O[br]m[sup]2[/sup] -> [i]pool[/i]";
        assertEquals("<b>Deck</b><br>H<sub><small><small>2</small></small></sub>O<br>m<sup><small><small>2</small></small></sup> &rarr; <i>pool</i>",
                CodeFormatter.FormattedTextToHTML(text));
        assertEquals("Deck\nH2O\nm2 \u2192 pool", CodeFormatter.FormattedTextToPlain(text));
        assertEquals("x<sup><small><small>2</small></small></sup>", CodeFormatter.HTMLToFixedHTML("x<sup>2</sup>"));
        assertTrue(CodeFormatter.IsHTML("<p>a</p>"));
        assertTrue(CodeFormatter.IsHTML("a<br/>"));
        // A lone < or /> between spaces is not taken as HTML, while a full <p>…</p> pair and a
        // trailing <br/> are.
        assertFalse(CodeFormatter.IsHTML("a < b"));
        assertFalse(CodeFormatter.IsHTML("a /> b"));
    }

    static PagerAdapter pages(final int count) {
        return new PagerAdapter() {
            public int getCount() { return count; }
            public boolean isViewFromObject(View view, Object object) { return false; }
            public Object instantiateItem(ViewGroup container, int position) { return position; }
            public void destroyItem(ViewGroup container, int position, Object object) {}
        };
    }

    static MotionEvent touch(int action) {
        return MotionEvent.obtain(0, 0, action, 10, 10, 0);
    }

    @Test
    public void swipeRules() {
        Context c = RuntimeEnvironment.getApplication();
        // A one-element array, so the anonymous ScrollView can write the flag where the test can
        // read it.
        final boolean[] parentBlocked = {false};
        ScrollView parent = new ScrollView(c) {
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                parentBlocked[0] = disallow;
            }
        };
        NudgeViewPager pager = new NudgeViewPager(c, null);
        parent.addView(pager);
        pager.setAdapter(pages(1));
        // With one page a down event is not consumed; with two it is, the parent is told not to
        // intercept, and the up event lifts that block again.
        assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        pager.setAdapter(pages(2));
        assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        assertTrue(parentBlocked[0]);
        assertTrue(pager.onTouchEvent(touch(MotionEvent.ACTION_UP)));
        assertFalse(parentBlocked[0]);
        // After setSwipeEnabled(false), the pager neither handles nor intercepts a down event,
        // although it still has two pages.
        pager.setSwipeEnabled(false);
        assertFalse(pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN)));
        assertFalse(pager.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN)));

        // A nested pager scrolls only with more than one page.
        ViewPager inner = new ViewPager(c);
        // The arguments after the view follow ViewPager.canScroll: checkV, dx, x and y.
        assertFalse(pager.canScroll(inner, true, 5, 1, 1));
        inner.setAdapter(pages(1));
        assertFalse(pager.canScroll(inner, true, 5, 1, 1));
        inner.setAdapter(pages(3));
        assertTrue(pager.canScroll(inner, true, 5, 1, 1));
    }
}
