package com.brilalio.animation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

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
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PeriodicallyAnimated> tasks = new ArrayList<PeriodicallyAnimated>();
    /**
     * Uptime at which each task, by index in tasks, is due.
     */
    private final List<Long> dueTimes = new ArrayList<Long>();
    private boolean running = false;
    private boolean singleActionPerInterval = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            for (int i = 0; i < tasks.size(); i++) {
                if (dueTimes.get(i) <= now) {
                    PeriodicallyAnimated task = tasks.get(i);
                    dueTimes.set(i, now + task.getPeriodicAnimationInterval());
                    task.startPeriodicAnimation();
                    if (singleActionPerInterval) {
                        break;
                    }
                }
            }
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
        tasks.add(task);
        dueTimes.add(SystemClock.uptimeMillis() + task.getPeriodicAnimationInterval());
    }

    public void clear() {
        tasks.clear();
        dueTimes.clear();
    }

    public void setRunning(boolean running) {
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
