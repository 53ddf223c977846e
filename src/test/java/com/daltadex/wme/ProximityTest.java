/*
 * Checks the shared MediaProximity. Each start delivers a result to its sink, and the call id set
 * beforehand appears in the RZSS token. Starting switches the audio mode to normal, and stopping
 * both runs restores the earlier mode. A late result still reaches the sink while either run is
 * active. Both tests go through the same INSTANCE.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProximityTest {
    private final List<WmeProximityResult> results = new ArrayList<>();
    /**
     * This is the shared singleton, so a sink left active by one test would still be there in the
     * next.
     */
    private final MediaProximity proximity = MediaProximity.INSTANCE;

    @Test
    public void eachStartDeliversItsResultAndTheStopsRestoreTheAudioMode() {
        Context context = RuntimeEnvironment.getApplication();
        MediaSessionAPI.init(context);
        NativeMediaSession.SetContext(context);
        AudioManager audio = context.getSystemService(AudioManager.class);
        // The test starts in communication mode so that the switch to normal on start, and the
        // restore after both stops, can be seen.
        NativeMediaSession.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);

        // Call id 77 shows up in the RZSS token as "call-77".
        proximity.setProximityCallId(results::add, 77);
        proximity.startProximity(results::add);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        proximity.startProximityRZSS(results::add);
        // Results arrive synchronously and in start order: Origin first, then RZSS.
        assertEquals(WmeProximityResult.WmeProximityType.Origin, results.get(0).GetProximityType());
        assertEquals(WmeProximityResult.WmeProximityType.RZSS, results.get(1).GetProximityType());
        assertEquals("call-77", results.get(1).GetToken());
        proximity.stopProximity();
        proximity.stopProximityRZSS();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }

    @Test
    public void theSinkStaysWhileOneRunRemains() {
        proximity.startProximity(results::add);
        proximity.startProximityRZSS(results::add);
        WmeProximityResult late = new WmeProximityResult(0, 0, 0, 0, 0, "late", 1, 0);
        // With only the origin run stopped, the RZSS run keeps the sink, so the late result is
        // added as the third entry.
        proximity.stopProximity();
        proximity.OnProximityResult(late);
        assertEquals(late, results.get(2));
        // Once both runs are stopped, the late result is dropped and the count stays at 3.
        proximity.stopProximityRZSS();
        proximity.OnProximityResult(late);
        assertEquals(3, results.size());
    }
}
