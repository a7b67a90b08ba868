/*
 * Exercises the generic content fragments under Robolectric using small test subclasses bound to
 * the sample Tree model. TreeList is a categorized list whose clicks all resolve to Shown
 * fragments, Pull is a pull-to-refresh list, and Pages is a pager of Page fragments. Each test
 * first registers a Tree under a key, then hosts a fragment whose arguments name that key under
 * "nudge.manager", so registration must come before hosting. The static helpers build those
 * bundles, read the visible row texts, click a row and pop what it pushed, and fake a downward
 * drag.
 */
package com.brilalio.content.ui.fragment;

import static com.brilalio.NudgeActivityTest.host;
import static com.brilalio.NudgeActivityTest.register;
import static com.valranor.mycompany.kreuzfahrt.AppRun.settle;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilalio.NavigationFragment;
import com.brilalio.NudgeActivityTest.Host;
import com.brilalio.content.AbstractUpdatableManager.DownloadStatus;
import com.brilalio.content.CategorizedContentTest.Cat;
import com.brilalio.content.CategorizedContentTest.Leaf;
import com.brilalio.content.CategorizedContentTest.RowView;
import com.brilalio.content.CategorizedContentTest.Tree;
import com.brilalio.content.ui.CategorizedContentAdapter;
import com.brilalio.content.ui.ContentAdapter;
import com.brilalio.utils.R;
import com.valranor.mycompany.kreuzfahrt.AppRun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.BackendServer;

/** Categorized list and category fragment, pull to refresh, content pager. */
@RunWith(RobolectricTestRunner.class)
public class ContentFragmentsTest {

    public static class Shown extends ContentCategoryFragment<Leaf, Cat, Tree> {}

    public static class Page extends ContentFragment<Leaf, Tree> {}

    /**
     * Uses the fragment_feed_list layout and a Rows adapter that lists elements as well as
     * categories, so both kinds of row are clickable.
     */
    public static class TreeList extends AbstractCategorizedContentListFragment<Leaf, Cat, Tree, RowView<Leaf>, RowView<Cat>, Shown, Shown> {
        @Override
        public int getLayoutResource() { return R.layout.fragment_feed_list; }

        @Override
        protected ContentAdapter<Leaf, Tree, RowView<Leaf>> initializeAdapter() { return new Rows(getActivity(), getManager(), true); }

        @Override
        protected Shown getCategoryFragment(Cat category) {
            // A category opens at its own index path with element 0, so the fragment shows that
            // category's first element: clicking B in the first test gives b1.
            return shown(inCategory(managerKey, category.getIndexPath(), 0));
        }

        @Override
        protected Shown getElementFragment(Leaf element) {
            Bundle b = new Bundle();
            // An element click passes the element itself instead of a path; putSerializable
            // requires that Leaf be Serializable.
            b.putSerializable("nudge.serializedElement", element);
            return shown(b);
        }
    }

    public static class Pull extends PullableContentDisplayListFragment<Leaf, Tree, RowView<Leaf>> {
        @Override
        protected ContentAdapter<Leaf, Tree, RowView<Leaf>> initializeAdapter() { return new Rows(getActivity(), getManager(), true); }
    }

    static class Rows extends CategorizedContentAdapter<Leaf, Cat, Tree, RowView<Leaf>, RowView<Cat>> {
        /**
         * Rooted at the tree's root category; showElements decides whether leaf elements are
         * listed beside subcategories, so the sample root gives 3 rows with true and 2 (A and B)
         * with false.
         */
        Rows(Context c, Tree t, boolean showElements) { super(c, t, t.getRootCategory(), showElements); }
        protected RowView<Cat> initializeCategoryView(int position) { return new RowView<Cat>(context); }
        protected RowView<Leaf> initializeElementView(int position) { return new RowView<Leaf>(context); }
    }

    public static class Pages extends ContentPagerFragment<Leaf, Tree, Page> {
        @Override
        protected Page initializeContentFragment(int elementIndex) { return new Page(); }
    }

    static Bundle managed(String key) {
        Bundle b = new Bundle();
        b.putString("nudge.manager", key);
        return b;
    }

    static Bundle inCategory(String key, int[] path, int index) {
        Bundle b = managed(key);
        // A null path leaves out the index-path extra, and the category fragment then looks at the
        // root: null with index 0 gives the root element r1.
        if (path != null) b.putIntArray(ContentCategoryFragment.EXTRA_KEY_CATEGORY_INDEX_PATH, path);
        b.putInt(ContentCategoryFragment.EXTRA_KEY_ELEMENT_INDEX_IN_CATEGORY, index);
        return b;
    }

    static Shown shown(Bundle args) {
        Shown s = new Shown();
        s.setArguments(args);
        return s;
    }

    static List<String> rows(ListView list) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof TextView) r.add(((TextView) v).getText().toString());
        }
        return r;
    }

    static String click(NavigationFragment nav, int row) {
        // Row is an index among the list's laid-out children, since getChildAt only returns views
        // currently on screen.
        ListView list = ((TreeList) nav.getInitialFragment()).listView;
        list.performItemClick(list.getChildAt(row), row, 0);
        // Reads the pushed fragment, then pops it, so the next click starts from the list again.
        String shown = top(nav);
        nav.popFragment();
        return shown;
    }

    static String pushed(NavigationFragment nav, Bundle args) {
        nav.pushFragment(shown(args));
        return top(nav);
    }

    static String top(NavigationFragment nav) {
        // Runs pending work first, so the cast reads the fragment just pushed and not the one
        // below it.
        settle();
        return ((Shown) nav.getTopFragment()).getElement().getSummary();
    }

    static void pull(ListView list) {
        // Each pair is {action, y} at x 50: down at 10, then move and up at 1000, a long downward
        // drag that the list reads as a pull.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}};
        for (int[] m : moves) list.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 50, m[1], 0));
    }

    static NavigationFragment treeList(String key) throws Exception {
        register(key, Tree.sample());
        // True makes host wrap the list in a NavigationFragment, which this cast relies on; the
        // "alone" case passes false to get the bare list.
        return (NavigationFragment) host(TreeList.class, managed(key), true).getCurrentFragment();
    }

    @Test
    public void categorizedListClickPushesTheRowsFragment() throws Exception {
        NavigationFragment nav = treeList("tree");
        // The root lists its categories A and B before its element r1, so row 1 opens B's first
        // element and row 2 opens r1 itself.
        assertEquals(Arrays.asList("A", "B", "r1"), rows(((TreeList) nav.getTopFragment()).listView));
        assertEquals("b1", click(nav, 1));
        assertEquals("r1", click(nav, 2));
    }

    @Test
    public void categoryFragmentFindsItsElementByIndexPath() throws Exception {
        NavigationFragment nav = treeList("paths");
        // Path {0, 0} is the first subcategory inside A, while {0} with index 1 is A's second
        // element.
        assertEquals("x", pushed(nav, inCategory("paths", new int[] {0, 0}, 0)));
        assertEquals("a2", pushed(nav, inCategory("paths", new int[] {0}, 1)));
        assertEquals("r1", pushed(nav, inCategory("paths", null, 0)));

        Tree t = Tree.sample();
        assertEquals(2, new Rows(nav.getActivity(), t, false).getCount());

        // A categorized list must sit in a NavigationFragment.
        register("alone", t);
        TreeList alone = (TreeList) host(TreeList.class, managed("alone"), false).getCurrentFragment();
        try {
            // Hosted without a NavigationFragment, a click fails with IllegalStateException; the
            // null view and position 0 only need to reach the click handler.
            alone.listView.performItemClick(null, 0, 0);
            fail();
        } catch (IllegalStateException expected) {}
    }

    @Test
    public void pullUpdatesTheManagerAndToastsTheOutcome() throws Exception {
        BackendServer backend = new BackendServer();
        backend.start();
        try {
            Tree ok = new Tree("http://localhost:18765/app/demo/feeds/ship.xml");
            // A feed the backend serves ends in the success toast, and the reloaded list then
            // holds its rows, the third being Rundgang.
            assertEquals("Rundgang", pullAndToast(ok, "ok", R.string.manager_update_success).get(2));
            assertFalse(ok.update(false));
            // A feed path the backend does not serve ends in the failure toast and leaves the list
            // empty.
            assertTrue(pullAndToast(new Tree("http://localhost:18765/app/demo/feeds/none.xml"), "fail", R.string.manager_update_fail).isEmpty());

            // a pull while no update can start ends at once, as a failed update does
            Tree busy = new Tree("http://localhost:18765/app/demo/feeds/ship.xml");
            register("busy", busy);
            Pull p = (Pull) host(Pull.class, managed("busy"), false).getCurrentFragment();
            // Starts an update outside the fragment, so the pull that follows finds the tree
            // already busy.
            assertTrue(busy.update(true));
            ShadowToast.reset();
            pull(p.listView);
            assertEquals(p.getString(R.string.manager_update_fail), ShadowToast.getTextOfLatestToast());
            // The hidden progress row shows the pull has ended and is not waiting.
            assertEquals(View.GONE, p.listView.findViewById(R.id.pull_to_refresh_progress).getVisibility());
            // Lets the outside update finish before finally stops the backend.
            AppRun.idleUntil(() -> busy.getDownloadStatus() == DownloadStatus.Ready, 20000);
        } finally {
            backend.stop();
        }
    }

    private static List<String> pullAndToast(final Tree tree, String key, int toast) throws Exception {
        register(key, tree);
        Host h = host(Pull.class, managed(key), false);
        Pull p = (Pull) h.getCurrentFragment();
        // With pulling disabled the same gesture must start nothing, which leaves the tree Ready.
        p.setPullEnabled(false);
        pull(p.listView);
        assertEquals(DownloadStatus.Ready, tree.getDownloadStatus());
        p.setPullEnabled(true);
        // Takes the toast count before the real pull, so the wait below ends on a new toast and
        // not on one from an earlier call.
        final int toasts = ShadowToast.shownToastCount();
        pull(p.listView);
        assertEquals(DownloadStatus.DownloadingMainData, tree.getDownloadStatus());
        // While the pull's download runs, a second update(true) returns false because an update is
        // already under way.
        assertFalse(tree.update(true));
        AppRun.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 20000);
        assertEquals(h.getString(toast), ShadowToast.getTextOfLatestToast());
        return rows(p.listView);
    }

    @Test
    public void pagerShowsOnePagePerElement() throws Exception {
        register("pages", Tree.sample());
        Bundle b = managed("pages");
        // "nudge.elementIndex" picks the starting page; the sample tree's 5 elements give 5 pages,
        // and index 2 holds a2.
        b.putInt("nudge.elementIndex", 2);
        Pages p = (Pages) host(Pages.class, b, false).getCurrentFragment();
        ViewPager pager = p.pagerMixin.getViewPager();
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // The current page is checked twice: in the rendered view text, and through its child
        // fragment.
        assertTrue(AppRun.describe(p.getView()).contains("text: a2"));
        assertEquals("a2", page(p, 2).getElement().getSummary());
        pager.setCurrentItem(3);
        settle();
        // Swiping the pager updates the fragment's elementIndex to the new position.
        assertEquals(3, p.elementIndex);
        assertEquals("x", page(p, 3).getElement().getSummary());
    }

    private static Page page(Pages p, int position) {
        // Finds a page fragment by the tag FragmentPagerAdapter gives its fragments,
        // "android:switcher:" plus the pager id and position.
        return (Page) p.getChildFragmentManager().findFragmentByTag("android:switcher:" + p.pagerMixin.getViewPager().getId() + ":" + position);
    }
}
