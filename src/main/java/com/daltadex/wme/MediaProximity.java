/*
 * Keeps a single shared instance that starts and stops two proximity modes through
 * NativeMediaSession and forwards each result to one sink shared by both modes. Each start call,
 * and setProximityCallId, replaces that sink; it is cleared only once both modes are stopped.
 */
package com.daltadex.wme;

public class MediaProximity {
    private MediaProximity() {
    }

    public static final MediaProximity INSTANCE = new MediaProximity();

    private MediaProximitySink proximitySink;
    private boolean ru1Started;
    private boolean rzssStarted;

    public void stopProximity() {
        NativeMediaSession.stopProximity();
        ru1Started = false;
        // Stopping one mode while the other still runs keeps the sink in place.
        if (!ru1Started && !rzssStarted) {
            proximitySink = null;
        }
    }

    public void stopProximityRZSS() {
        NativeMediaSession.stopProximityRZSS();
        rzssStarted = false;
        if (!ru1Started && !rzssStarted) {
            proximitySink = null;
        }
    }

    public void setProximityCallId(MediaProximitySink sink, long call_id) {
        proximitySink = sink;
        NativeMediaSession.setProximityCallId(this,call_id);

    }

    public void startProximity(MediaProximitySink sink) {
        proximitySink = sink;
        NativeMediaSession.startProximity(this);
        ru1Started = true;

    }

    public void startProximityRZSS(MediaProximitySink sink) {
        proximitySink = sink;
        NativeMediaSession.startProximityRZSS(this);
        rzssStarted = true;
    }

    /**
     * A result that arrives while no sink is set is dropped.
     */
    public void OnProximityResult(WmeProximityResult result) {
        if (proximitySink != null) {
            proximitySink.OnMediaProximityResult(result);
        }
    }


}
