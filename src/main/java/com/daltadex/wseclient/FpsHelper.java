package com.daltadex.wseclient;

/**
 * Drops frames so that what is kept stays at a target frame rate. Each kept frame books the next
 * slot one frame interval later; a frame more than a quarter interval before its slot is dropped
 * (the quarter absorbs the jitter of whole-millisecond timestamps). With no target, nothing is
 * dropped.
 */
public class FpsHelper {
	private int mTargetFps = 0;
	/** Time of the next slot in ms; negative until the first frame after a reset. */
	private double mNextSlotMs = -1;

	public FpsHelper() {
	}

	public void reset() {
		mNextSlotMs = -1;
	}

	/**
	 * The reset lets the next frame open new slots, so slots booked at the old rate cannot drop
	 * frames at the new one.
	 */
	public void SetFrameRateControlTarget(int fps) {
		mTargetFps = fps;
		reset();
	}

	/**
	 * tsMs is the frame's time in milliseconds, rising from frame to frame.
	 */
	public boolean ShouldBeDropped(long tsMs) {
		if (mTargetFps <= 0) {
			return false;
		}
		// At 15 fps the interval is 66.67 ms and the tolerance is 16.67 ms. After a frame at 0, a
		// frame at 40 is dropped and one at 55 is kept.
		double interval = 1000.0 / mTargetFps;
		if (mNextSlotMs >= 0 && tsMs < mNextSlotMs - interval / 4) {
			return true;
		}
		// After a gap of more than one interval the slots restart from this frame, so a stall is
		// not made up with a burst.
		if (mNextSlotMs < 0 || tsMs - mNextSlotMs >= interval) {
			mNextSlotMs = tsMs;
		}
		// The next slot counts from the slot, not the frame time, so early and late frames still
		// average out to the target.
		mNextSlotMs += interval;
		return false;
	}
}
