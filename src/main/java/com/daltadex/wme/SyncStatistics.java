package com.daltadex.wme;

/**
 * Audio and video synchronisation statistics of a connection, as the native engine builds them.
 */
public class SyncStatistics {
    public long uAudioDelayMs;      /// playout delay of the audio stream
    public long uVideoDelayMs;      /// render delay of the video stream
    /**
     * Negative when audio lags more; e.g. 80 ms video and 120 ms audio give -40.
     */
    public long iAVOffsetMs;        /// video delay less audio delay
    public long uSyncedFrames;      /// video frames rendered in sync with audio
}
