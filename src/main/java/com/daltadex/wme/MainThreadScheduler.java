package com.daltadex.wme;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Main Thread Scheduler posts native media engine runs to a looper thread.
 * 
 */
public class MainThreadScheduler {
	private volatile Handler mTimerHandler;
	private Looper mMyLooper;
	private AtomicLong mScheduleCount;

	/**
	 * Each run matches one schedule() call; the counter is lowered before the native work so that
	 * run may schedule again.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// one pending schedule consumed
			mScheduleCount.decrementAndGet();

			NativeMediaSession.onNativeRun();
		}
	};

	public MainThreadScheduler() {
		mScheduleCount = new AtomicLong();
		mScheduleCount.set(0);
		mMyLooper = Looper.myLooper();
		// Without a looper on the calling thread, work goes either to a private looper thread or
		// to the UI thread.
		if (mMyLooper == null) {
			// no looper on the calling thread: create an own looper thread
			// only when the native API is used alone
			if (UseWmeNativeAPI.isUseNativeAPIOnly()) {
				/**
				 * Custom loop thread
				 */
				class LooperThread extends Thread {
					
					public void run() {
						Log.i("MediaSession",
								"LooperThread, created.");
						Looper.prepare();
						mMyLooper = Looper
								.myLooper();
						mTimerHandler = new Handler(mMyLooper);

						Looper.loop();
						Log.i("MediaSession",
								"LooperThread, ended.");
					}
				}
				mCustomLooper = new LooperThread();
				mCustomLooper.start();
				Log.i("MediaSession",
						"MainThreadScheduler, created new looper as native main.");
				// block util my looper thread created...
				for (int max = 100; max > 0; --max) {
					if (mTimerHandler != null) {
						break;
					}
					try {
						Thread.sleep(100, 0);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.i("MediaSession",
						"MainThreadScheduler, new looper thread is running.");
				return;
			} else {
				mMyLooper = Looper
						.getMainLooper();
				Log.i("MediaSession",
						"MainThreadScheduler, set tp main thread to UI thread.");
			}
		} else {
			if (Looper.getMainLooper() == mMyLooper) {
				Log.i("MediaSession",
						"MainThreadScheduler, JNI is the same as UI thread.");
			} else {
				Log.i("MediaSession",
						"MainThreadScheduler, JNI has its own thread.");
			}
		}
		mTimerHandler = new Handler(mMyLooper);
	}

	private Thread mCustomLooper;

	public void stop() {
		Log.i("MediaSession", "MainThreadScheduler, stop.");

		mTimerHandler.removeCallbacks(mRunnable);
	}

	public void schedule(long tms) {
		// ignore too much schedule ?
		if (10 < mScheduleCount.get()) {
			return;
		}
		mScheduleCount.incrementAndGet();
		mTimerHandler.postDelayed(mRunnable, tms);
	}
}
