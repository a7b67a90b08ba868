/*
 * Holds listeners as weak references in a copy-on-write list, which subclasses and other code
 * iterate through getListeners. Adding and removing lock the list, so two such calls cannot
 * interleave, and both prune references whose listener has been collected.
 */
package org.weltalor.listener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners by weak reference, so being listened to keeps nobody alive. A listener added
 * twice is held once. The list may be iterated while listeners are added or removed: an
 * iteration sees the list as it was when it began.
 */
public class Listenable<L> {

    private final List<WeakReference<L>> listeners = new CopyOnWriteArrayList<WeakReference<L>>();

    public List<WeakReference<L>> getListeners() {
        return listeners;
    }

    /**
     * Also drops the references whose listener has been collected.
     */
    public void addListener(L listener) {
        synchronized(listeners) {
            for(WeakReference<L> ref : listeners) {
                L l = ref.get();
                // Identity, not equals, decides whether a listener is already held.
                if(l == listener) {
                    return;
                } else if(l == null) {
                    // Removing during this loop is allowed, since the copy-on-write iterator walks
                    // the snapshot taken when the loop began.
                    listeners.remove(ref);
                }
            }
            listeners.add(new WeakReference<L>(listener));
        }
    }

    public void removeListener(L listener) {
        synchronized(listeners) {
            for(WeakReference<L> ref : listeners) {
                L l = ref.get();
                if(l == null || l == listener) {
                    listeners.remove(ref);
                }
            }
        }
    }
}
