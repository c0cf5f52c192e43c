/*
 * Runs a background loop that, about once a second, posts onTick(1) to the activity's UI thread
 * until stop is called or the activity is finishing. start makes a fresh single-thread executor
 * and clears stopped; stop sets stopped and shuts the executor down, and the loop sees the flag at
 * its next check.
 */
package com.melvilia.gamesdk.pro.util;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * desc: 一秒钟回调一次的线程调度
 */
public class TickerExecutor {

    private ExecutorService executor;
    /**
     * Volatile so the loop thread sees a stop made from another thread.
     */
    private volatile boolean stopped = true;
    private Runnable tickTask;

    public interface TickListener {
        /**
         * 回调
         */
        void onTick(int second);
    }

    public void stop() {
        try {
            if (executor != null) {
                stopped = true;
                executor.shutdown();
                executor = null;
                tickTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start(final Activity activity, boolean tickRightNow, final TickListener listener) {
        try {
            executor = Executors.newSingleThreadExecutor();
            stopped = false;
            tickTask = new Runnable() {

                @Override
                public void run() {
                    while (!stopped) {
                        try {
                            // shutdown does not interrupt this sleep, so the loop may take up to a
                            // second to notice stop.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (activity == null || activity.isFinishing()) {
                            break;
                        } else {
                            // stopped is checked before posting, but a tick already posted to the
                            // UI thread still runs after stop.
                            if (listener != null && !stopped) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The argument is always 1; each call comes roughly one
                                        // second after the last, and any counting is left to the
                                        // listener.
                                        listener.onTick(1);
                                    }
                                });
                            }
                        }
                    }
                }
            };
            if (tickRightNow) {
                if (activity != null && !activity.isFinishing()) {
                    if (listener != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onTick(1);
                            }
                        });
                    }
                }
                else {
                    // Returns before the loop is executed, so stopped stays false while no tick
                    // ever runs.
                    return;
                }
            }
            executor.execute(tickTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isStopped() {
        return stopped;
    }
}
