package com.daltadex.wseclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Waits on the library's own looper threads under Robolectric's paused looper mode. */
final class LibraryThreads {
    /** Waits until the thread's looper runs what it was sent, and returns the looper. */
    static Looper runningLooper(Thread thread) throws InterruptedException {
        // Polls because the thread may not have made its looper yet; never returns if it never
        // does.
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread() == thread) {
                    shadowOf(looper).idle();
                    return looper;
                }
            }
            Thread.sleep(1);
        }
    }

    /** Lets StatusController handle what it was sent, then run its 5 s health-status period. */
    static void runHealthPeriod() throws InterruptedException {
        Looper looper = runningLooper(StatusController.instance());
        // Under paused mode the delayed 5 s status message runs only once the clock passes it and
        // the looper is idled again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(looper).idle();
    }
}
