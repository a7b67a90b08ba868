/*
 * Keeps tasks in insertion order with their due uptimes. A self-reposting tick on the main looper
 * scans them every interval and starts the ones that are due. setRunning posts or removes that
 * tick, while addTask and clear only edit the map.
 */
package com.brilalio.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the animations of its tasks periodically. While running it checks its tasks every interval
 * on the main thread; a task whose own interval has passed since it was added or last started is
 * started again.
 */
public class PeriodicAnimator {

    /**
     * Something that plays an animation now and then.
     */
    public interface PeriodicallyAnimated {
        public void startPeriodicAnimation();

        /**
         * @return milliseconds from one start to the next; asked again after each start
         */
        public long getPeriodicAnimationInterval();
    }

    private final long interval;
    /**
     * Bound to the main looper, so ticks and task starts always run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each task, in the order added, with the uptime at which it is due.
     */
    private final Map<PeriodicallyAnimated, Long> dueTimes = new LinkedHashMap<PeriodicallyAnimated, Long>();
    private boolean running = false;
    private boolean singleActionPerInterval = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            for (Map.Entry<PeriodicallyAnimated, Long> due : dueTimes.entrySet()) {
                if (due.getValue() <= now) {
                    PeriodicallyAnimated task = due.getKey();
                    // Because the next due time counts from now and not from the old due time, a
                    // late tick never makes a task catch up with several starts.
                    due.setValue(now + task.getPeriodicAnimationInterval());
                    task.startPeriodicAnimation();
                    // Only the first due task in insertion order starts: with A and B both due, A
                    // starts now and B on the next tick.
                    if (singleActionPerInterval) {
                        break;
                    }
                }
            }
            // Reposts itself even when there are no tasks, until setRunning(false) removes it.
            handler.postDelayed(this, interval);
        }
    };

    /**
     * @param interval milliseconds between two checks of the tasks
     */
    public PeriodicAnimator(long interval) {
        this.interval = interval;
    }

    /**
     * When set, at most one task starts per check, so tasks that fall due together start one
     * interval apart.
     */
    public void setSingleActionPerInterval(boolean singleActionPerInterval) {
        this.singleActionPerInterval = singleActionPerInterval;
    }

    /**
     * The task is first due one of its own intervals from now.
     */
    public void addTask(PeriodicallyAnimated task) {
        // Adding a task that is already present only resets its due time; LinkedHashMap keeps its
        // original place in the order.
        dueTimes.put(task, SystemClock.uptimeMillis() + task.getPeriodicAnimationInterval());
    }

    public void clear() {
        dueTimes.clear();
    }

    public void setRunning(boolean running) {
        // Posting only on a real change keeps a repeated setRunning(true) from queueing a second
        // tick. The first check comes one interval later, not at once.
        if (running != this.running) {
            this.running = running;
            if (running) {
                handler.postDelayed(tick, interval);
            } else {
                handler.removeCallbacks(tick);
            }
        }
    }
}
