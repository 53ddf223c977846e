package com.daltadex.wseclient.grafika;

/**
 * This calculates the real encoding data during encoding such as fps and bitrate
 */
public class EncodeMonitor {
    
    public EncodeMonitor(int width, int height, EncodeMonitorCallback callback)
    {
        mResolutionDescription = getResolutionDescription(width, height);
        mFrameCount = 0;
        mEncodeBps = 0;
        mEncodeFps = 0;
        mTotalEncodeBits = 0;
        mLastCalTimeMs = 0;
        mCallback = callback;
    }
    
    @Override
    public String toString() {
        return mResolutionDescription + "@" + Float.toString(mEncodeFps) + "fps, bitrate = " + Long.toString(mEncodeBps);
    }
    
    /**
     * Counts one frame per distinct timestamp, so several output chunks with the same tsUs add
     * bits but only one frame.
     */
    public void onEncodeOutput(int length, long tsUs)
    {
        mTotalEncodeBits += length * 8;
        if(mLastTsUs != tsUs)
        {
            mLastTsUs = tsUs;
            ++mFrameCount;
        }
        
        // The first call only starts the clock; no rate is reported until more than 2000 ms have
        // passed after it.
        if(0 == mLastCalTimeMs)
        {
            mLastCalTimeMs = System.currentTimeMillis();
        }
        else
        {
            long currTime = System.currentTimeMillis();
            if(currTime - mLastCalTimeMs > 2000) //2 seconds, this is not the 1st encoding data.
            {
                // seconds = (currTime - mLastCalTimeMs) / 1000
                // fps = (mFrameCount / seconds)
                mEncodeFps = mFrameCount * 1000.0f / (currTime - mLastCalTimeMs);
                // Bits times 1000 over elapsed milliseconds gives bits per second, e.g. 1,000,000
                // bits over 2000 ms reports 500000.
                mEncodeBps = mTotalEncodeBits * 1000 / (currTime - mLastCalTimeMs);
                mFrameCount = 0;
                mTotalEncodeBits = 0;
                mLastCalTimeMs = currTime;
                // Resets the last timestamp to a wall-clock value, so the next output is always
                // counted as a new frame.
                mLastTsUs = currTime;
                
                if(null != mCallback)
                {
                    // The callback runs on whatever thread called onEncodeOutput, once per
                    // reporting window.
                    mCallback.onEncodeStatistics(toString());
                }
            }
        }
    }
    
    public interface EncodeMonitorCallback
    {
        public void onEncodeStatistics(String description);
    }
    
    private String getResolutionDescription(int width, int height)
    {
        return Integer.toString(width) + "X" + Integer.toString(height);
    }
    
    private String              mResolutionDescription;
    private int                 mFrameCount;
    private long                mEncodeBps;         //encoding speed in bits-per-second
    private float               mEncodeFps;         //encoding speed in frame-per-second
    private long                mTotalEncodeBits;   //total bits encoded since the last calculation
    private long                mLastCalTimeMs;     //we recalculate encoding speed every 2 seconds
    private long                mLastTsUs;          //pts
    private EncodeMonitorCallback mCallback;
    
}
