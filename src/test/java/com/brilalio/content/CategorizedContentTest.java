/*
 * Robolectric tests of the category tree in CategorizedManagerBase, of ContentManagerBase and of
 * SearchableContentAdapter. Leaf and Cat are minimal element and category types keyed and
 * summarised by a name. Tree is a manager whose sample builds a fixed tree without any download,
 * and RowView shows an element's summary. The tests check the element order, index paths, how
 * moving or removing children and elements changes both ends of a link, key lookup with duplicate
 * keys, and how the adapter switches between search results and all elements.
 */
package com.brilalio.content;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.TextView;

import com.brilalio.content.ui.IContentViewItem;
import com.brilalio.content.ui.SearchableContentAdapter;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.weltalor.download.Download;
import org.weltalor.download.DownloadManager;

/** The category tree of CategorizedManagerBase, ContentManagerBase and searching. */
@RunWith(RobolectricTestRunner.class)
public class CategorizedContentTest {

    /**
     * Keyed by its name alone, so two leaves with the same name share a key.
     */
    public static class Leaf extends CategorizedElementBase {
        final String name;
        public Leaf(AbstractUpdatableManager<?> m, String name) { super(m); this.name = name; }
        public Object getKeyIdentifier() { return name; }
        public String getSummary() { return name; }
    }

    public static class Cat extends CategoryBase<Leaf> {
        final String name;
        public Cat(CategorizedManagerBase<?, ?> m, String name) { super(m); this.name = name; }
        public Object getKeyIdentifier() { return name; }
        public String getSummary() { return name; }
    }

    /** Test-only manager: its main data's title texts become the root's elements. */
    public static class Tree extends CategorizedManagerBase<Cat, Leaf> {
        public Tree(String url) throws MalformedURLException {
            super(new DownloadManager(), new URL(url), RuntimeEnvironment.getApplication(), "tree.xml");
        }
        protected Cat initializeRootCategory() { return new Cat(this, "root"); }
        public Leaf getElement(Object key) {
            // Returns the first leaf with that name, in allElements order, or null.
            for (Leaf l : allElements()) if (l.name.equals(key)) return l;
            return null;
        }
        protected boolean processMainData(InputStream data, boolean justUpdated) {
            // Purging first means that parsing the data again replaces the elements instead of
            // adding them twice.
            purgeBeforeParsingLocalData();
            try {
                // Every title element at any depth becomes a leaf directly under the root; any
                // parse error makes the data invalid.
                for (Element e : new SAXBuilder().build(data).getRootElement().getDescendants(Filters.element("title"))) {
                    rootCategory.addElement(new Leaf(this, e.getText()));
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        protected boolean includesDefaultDataInAssets() { return false; }
        protected boolean processExtraDataDownload(Download d) { return true; }
        public int getExtraDataLocation() { return 256; }

        /** root: A (a1, a2; A1 (x)), B (b1), element r1. */
        public static Tree sample() throws MalformedURLException {
            // sample never downloads; the URL only satisfies the constructor.
            Tree t = new Tree("http://localhost:18765/none.xml");
            Cat a = t.add(t.rootCategory, "A", "a1", "a2");
            t.add(a, "A1", "x");
            t.add(t.rootCategory, "B", "b1");
            t.rootCategory.addElement(new Leaf(t, "r1"));
            return t;
        }
        Cat add(Cat parent, String name, String... leaves) {
            Cat c = new Cat(this, name);
            parent.addChild(c);
            for (String l : leaves) c.addElement(new Leaf(this, l));
            return c;
        }
    }

    public static class RowView<E extends IContentElement> extends TextView implements IContentViewItem<E> {
        public RowView(Context c) { super(c); }
        public void configure(int position, E element) { setText(element.getSummary()); }
    }

    static List<String> names(List<? extends IContentElement> elements) {
        List<String> r = new ArrayList<String>();
        for (IContentElement e : elements) r.add(e.getSummary());
        return r;
    }

    @Test
    public void treePositionsAndIndexPaths() throws Exception {
        Tree t = Tree.sample();
        assertEquals(5, t.count());
        // The root's own elements come first, then each child's depth-first: r1, A's a1 and a2,
        // A1's x, then B's b1.
        assertEquals(Arrays.asList("r1", "a1", "a2", "x", "b1"), names(t.allElements()));
        assertEquals(Arrays.asList("A", "A1", "B"), names(t.allCategories()));
        for (int i = 0; i < t.count(); i++) assertSame(t.allElements().get(i), t.elementAt(i));
        for (CategoryBase<Leaf> c : t.allCategories()) assertSame(c, t.getCategory(c.getIndexPath()));
        // The path {0, 0} is the root's first child A, then A's first child A1.
        assertArrayEquals(new int[] {0, 0}, t.getCategory(new int[] {0, 0}).getIndexPath());
        // An empty path names the root itself.
        assertSame(t.getRootCategory(), t.getCategory(new int[0]));
        try {
            // Index 5 is one past the last of the 5 elements.
            t.elementAt(5);
            fail();
        } catch (IndexOutOfBoundsException expected) {}
        try {
            // A has a single child, so index 1 under it is out of range.
            t.getCategory(new int[] {0, 1});
            fail();
        } catch (IndexOutOfBoundsException expected) {}
    }

    @Test
    public void movingCategoriesAndElementsKeepsTheTreeConsistent() throws Exception {
        Tree t = Tree.sample();
        Cat root = t.getRootCategory(), b = (Cat) root.getChild("B");
        CategoryBase<Leaf> a = root.childrenAt(0), a1 = a.getChild("A1");
        b.addChild(a1);
        // Adding a child that is already there changes nothing, as the counts below show.
        b.addChild(a1);
        assertEquals(0, a.countChildren());
        assertEquals(1, b.countChildren());
        // B is the root's child 1 and A1 is B's child 0, giving depth 2.
        assertArrayEquals(new int[] {1, 0}, a1.getIndexPath());
        assertEquals(2, a1.getDepth());
        // x now follows b1 because it sits under B.
        assertEquals(Arrays.asList("r1", "a1", "a2", "b1", "x"), names(t.allElements()));
        a.addChild(a1);
        root.removeChild(a);
        // A category removed from its parent becomes a root with no parent; B moves to index 0 and
        // A1's path is counted from A.
        assertTrue(a.isRootCategory());
        assertNull(a.getParent());
        assertArrayEquals(new int[] {0}, b.getIndexPath());
        assertArrayEquals(new int[] {0}, a1.getIndexPath());
        b.addChild(a);
        // A placed under B gives B, A, A1 the path {0, 0, 0}.
        assertArrayEquals(new int[] {0, 0, 0}, a1.getIndexPath());
        Leaf a2 = a.elementAt(1);
        // Adding an element to B removes it from A.
        b.addElement(a2);
        assertEquals(Arrays.asList("a1"), names(a.getElements()));
        b.removeElement(a2);
        b.addElement(a2);
        // Removing and adding again appends a2 at the end.
        assertEquals(Arrays.asList("b1", "a2"), names(b.getElements()));
        // B's b1 and a2, A's a1 and A1's x make 4.
        assertEquals(4, b.countElementsRecursive());
        assertNull(root.getChild("A"));

        // taken out all at once, children and elements can come back
        b.removeAllChildren();
        // removeAllChildren detaches A just as removeChild does.
        assertTrue(a.isRootCategory());
        assertArrayEquals(new int[] {0}, a1.getIndexPath());
        b.addChild(a);
        b.removeAllElements();
        b.addElement(a2);
        assertEquals(1, b.countChildren());
        assertEquals(Arrays.asList("a2"), names(b.getElements()));
        // clear removes both children and elements, so both can be added again afterwards.
        b.clear();
        b.addChild(a);
        b.addElement(a2);
        assertEquals(1, b.countChildren());
        assertEquals(1, b.countElements());
    }

    @Test
    public void contentManagerBaseAndSearch() {
        ContentManagerBase<Leaf> m = new ContentManagerBase<Leaf>(RuntimeEnvironment.getApplication()) {
            public void freeResources(boolean aggressive) {}
        };
        // Two distinct leaves share the key "Anna"; the null manager is not used by these calls.
        Leaf anna = new Leaf(null, "Anna"), again = new Leaf(null, "Anna");
        m.appendElement(anna);
        m.appendElement(new Leaf(null, "Ben"));
        m.appendElement(again);
        assertEquals(3, m.count());
        assertSame(anna, m.elementAt(0));
        // The lookup returns the later of the two same-key leaves, while allElements keeps both.
        assertSame(again, m.getElement("Anna"));
        try {
            // allElements is a read-only view, so the list cannot be changed through it.
            m.allElements().clear();
            fail();
        } catch (UnsupportedOperationException expected) {}

        SearchableContentAdapter<Leaf, ContentManagerBase<Leaf>, RowView<Leaf>> adapter =
                new SearchableContentAdapter<Leaf, ContentManagerBase<Leaf>, RowView<Leaf>>(m.getContext(), m) {
            protected List<Leaf> performSearch(String[] terms) {
                List<Leaf> r = new ArrayList<Leaf>();
                // Only the first search term is used, matched as a substring of the name.
                for (Leaf l : manager.allElements()) if (l.name.contains(terms[0])) r.add(l);
                return r;
            }
            protected RowView<Leaf> initializeElementView(int position) { return new RowView<Leaf>(context); }
        };
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() { changes[0]++; }
        });
        adapter.showSearch(new String[] {"en"});
        assertEquals(1, adapter.getCount());
        // The row is built by initializeElementView and filled with the element's summary.
        assertEquals("Ben", ((TextView) adapter.getView(0, null, null)).getText().toString());
        m.appendElement(new Leaf(null, "Cleo"));
        // Showing all elements reads the manager again, so Cleo, appended after the search,
        // appears.
        adapter.showAllElements();
        assertEquals(Arrays.asList("Anna", "Ben", "Anna", "Cleo"), names(adapter.getCachedModels()));
        // One change for the search and one for showing all elements.
        assertEquals(2, changes[0]);
    }
}
