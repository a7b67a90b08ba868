/*
 * Checks Listenable's listener list, which getListeners returns as WeakReference entries. Adding
 * the same object twice keeps one entry, an object no longer strongly held is collected and its
 * entry stops counting, and a list obtained before a loop is not changed by adds and removes made
 * during it.
 */
package org.weltalor.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.ref.WeakReference;

import org.junit.Test;

public class ListenableTest {

    private final Listenable<Object> listenable = new Listenable<Object>();

    @Test
    public void listenersAreHeldOnceAndWeakly() throws Exception {
        Object kept = new Object();
        listenable.addListener(kept);
        listenable.addListener(kept);
        assertEquals(1, listenable.getListeners().size());

        // Creating the listener in a separate method leaves no strong reference here, so repeated
        // System.gc calls can clear it. Adding other afterwards gives a size of 2, kept and other,
        // so the cleared entry was dropped.
        WeakReference<Object> dropped = addDropped();
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(dropped.get());
        Object other = new Object();
        listenable.addListener(other);
        assertEquals(2, listenable.getListeners().size());
        listenable.removeListener(kept);
        assertSame(other, listenable.getListeners().get(0).get());
    }

    private WeakReference<Object> addDropped() {
        Object listener = new Object();
        listenable.addListener(listener);
        assertEquals(2, listenable.getListeners().size());
        return new WeakReference<Object>(listener);
    }

    @Test
    public void iterationSeesTheListAsItWasWhenItBegan() {
        Object first = new Object(), second = new Object();
        listenable.addListener(first);
        int seen = 0;
        for (WeakReference<Object> ref : listenable.getListeners()) {
            listenable.addListener(second);
            listenable.removeListener(first);
            assertSame(first, ref.get());
            seen++;
        }
        assertEquals(1, seen);
        assertSame(second, listenable.getListeners().get(0).get());
    }
}
