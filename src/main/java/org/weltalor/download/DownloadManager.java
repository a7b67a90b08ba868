/*
 * Keeps a FIFO queue and a map of running downloads with their last rates, and starts at most
 * MAX_RUNNING of them at once. Each queued download gets the manager's own listener. Its callbacks
 * arrive on the main thread, update the map and counters under the manager's lock, and are passed
 * on to the manager's listeners outside that lock. When a download ends, resume() pulls the next
 * ones from the queue and notifyRate() works out the overall share from the counts and the running
 * rates.
 */
package org.weltalor.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.weltalor.listener.Listenable;

/**
 * Queues downloads and runs them, a few at a time, from resume() until the queue is empty.
 * Listeners hear of each download on the main thread: started, rate, then completed or failed;
 * after a download's completion or failure has been reported, and if nothing is queued or
 * running any more, the manager reports its own completion. Downloads queued meanwhile, also
 * from inside those callbacks, are part of the same run.
 */
public class DownloadManager extends Listenable<DownloadManager.Listener> {

    public interface Listener {
        public void onDownloadManagerCompleted(DownloadManager manager);
        /**
         * @param rate the part of the downloads known to the manager that is done, from 0 to 1
         */
        public void onDownloadManagerRate(DownloadManager manager, float rate);
        public void onDownloadStartedInManager(Download download, DownloadManager manager);
        public void onDownloadCompletedInManager(Download download, DownloadManager manager);
        public void onDownloadFailedInManager(Download download, DownloadManager manager);
        public void onDownloadRateInManager(Download download, float rate, DownloadManager manager);
    }

    private static final int MAX_RUNNING = 3;

    private final LinkedList<Download> queued = new LinkedList<Download>();
    /**
     * Running downloads with their rates.
     */
    private final Map<Download, Float> running = new HashMap<Download, Float>();
    /**
     * Counts since the last clear; notifyRate adds them both to the done side and to the total.
     */
    private int finishedCount = 0, failedCount = 0;

    /**
     * Held here, since downloads hold their listeners weakly.
     */
    private final Download.Listener downloadListener = new Download.Listener() {
        @Override
        public void onDownloadStarted(Download download) {
            for(Listener l : listeners()) {
                l.onDownloadStartedInManager(download, DownloadManager.this);
            }
        }

        @Override
        public void onDownloadRate(Download download, float rate) {
            // containsKey keeps a rate from adding a download that is not in the running map.
            synchronized(DownloadManager.this) {
                if(running.containsKey(download)) {
                    running.put(download, rate);
                }
            }
            for(Listener l : listeners()) {
                l.onDownloadRateInManager(download, rate, DownloadManager.this);
            }
            notifyRate();
        }

        @Override
        public void onDownloadFinished(Download download) {
            downloadEnded(download, true);
        }

        @Override
        public void onDownloadFailed(Download download) {
            downloadEnded(download, false);
        }
    };

    public Download queueRequest(Download.Request request) {
        return queueRequest(request, false, false);
    }

    /**
     * Queues a download for the request; resume() starts it.
     *
     * @param first queue it before the downloads already waiting
     * @param unique if a download of the same URL is queued or running, return that one instead
     */
    public synchronized Download queueRequest(Download.Request request, boolean first, boolean unique) {
        if(unique) {
            // Queued and running downloads are checked alike; finished ones are in neither, so a
            // URL fetched before is downloaded again.
            List<Download> pending = new ArrayList<Download>(queued);
            pending.addAll(running.keySet());
            for(Download d : pending) {
                // URLs are compared as strings, so only identical spelling matches; the returned
                // download keeps its own request and post parameters.
                if(d.getRemoteURL().toString().equals(request.getRemoteURL().toString())) {
                    return d;
                }
            }
        }
        Download download = request.createDownload();
        download.addListener(downloadListener);
        if(first) {
            queued.addFirst(download);
        } else {
            queued.addLast(download);
        }
        return download;
    }

    /**
     * Starts the queued downloads, as many at a time as allowed; the rest start as running ones
     * end.
     */
    public synchronized void resume() {
        // Example: with 2 running and 4 queued, 1 more starts; the other 3 wait for downloadEnded
        // to call resume again.
        while(running.size() < MAX_RUNNING && !queued.isEmpty()) {
            Download d = queued.removeFirst();
            running.put(d, 0f);
            d.resume();
        }
    }

    /**
     * Forgets the downloads that have completed and, if includingFailed, those that have failed
     * too, which also sets the failed count back to 0.
     */
    public synchronized void clearFinished(boolean includingFailed) {
        finishedCount = 0;
        if(includingFailed) {
            failedCount = 0;
        }
    }

    /**
     * Drops the queued downloads and forgets the finished and failed ones. Running downloads go
     * on and are reported.
     */
    public synchronized void clearAll() {
        queued.clear();
        finishedCount = failedCount = 0;
    }

    /**
     * @return how many downloads have failed since the failed ones were last cleared
     */
    public synchronized int getFailedCount() {
        return failedCount;
    }

    public static boolean IsConnectionActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active.
        return info != null && info.isConnected();
    }

    private void downloadEnded(Download download, boolean success) {
        synchronized(this) {
            running.remove(download);
            if(success) {
                finishedCount++;
            } else {
                failedCount++;
            }
        }
        for(Listener l : listeners()) {
            if(success) {
                l.onDownloadCompletedInManager(download, this);
            } else {
                l.onDownloadFailedInManager(download, this);
            }
        }
        boolean completed;
        synchronized(this) {
            // resume comes after the listeners are told, so downloads they queued start now;
            // completed is judged under the same lock, so a download just started counts as
            // running.
            resume();
            completed = running.isEmpty() && queued.isEmpty();
        }
        notifyRate();
        if(completed) {
            for(Listener l : listeners()) {
                l.onDownloadManagerCompleted(this);
            }
        }
    }

    private void notifyRate() {
        float rate;
        synchronized(this) {
            // Finished and failed downloads count as whole ones, running ones by their rate.
            // Example: 2 finished, 1 failed, one running at 0.5 and 1 queued give 3.5 / 5 = 0.7;
            // with nothing known the rate is 1.
            float done = finishedCount + failedCount;
            for(Float r : running.values()) {
                done += r;
            }
            int total = finishedCount + failedCount + running.size() + queued.size();
            rate = total > 0 ? done / total : 1f;
        }
        for(Listener l : listeners()) {
            l.onDownloadManagerRate(this, rate);
        }
    }

    /**
     * Copies the live listeners and skips collected ones, so the callbacks run over a list that
     * nothing changes meanwhile.
     */
    private List<Listener> listeners() {
        List<Listener> list = new ArrayList<Listener>();
        for(WeakReference<Listener> lref : getListeners()) {
            Listener l = lref.get();
            if(l != null) {
                list.add(l);
            }
        }
        return list;
    }
}
