/*
 * Checks that init loads the engine API and that a trace mask set through either entry point shows
 * up in the reported version string. It also checks that an instance marked as failed to load
 * reports failure text. The second test swaps the shared INSTANCE and puts it back, along with the
 * context, in a finally block, so later tests in the process see the loaded engine.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    @Test
    public void startsTheLoadedEngineAndPassesItsSettings() {
        Context context = RuntimeEnvironment.getApplication();
        MediaSessionAPI.init(context);
        MediaSessionAPI api = MediaSessionAPI.INSTANCE;
        assertTrue(api.IsNativeLoaded());

        api.setTraceMask(MediaSessionAPI.TraceLevelMask.TRACE_LEVEL_MASK_DETAIL);
        // The version string carries the current trace mask, and DETAIL shows as 4.
        assertEquals("wme engine stand-in 1.0 (trace mask 4)", api.version());
        // A mask set through NativeMediaSession is seen by the API's version as well, and NOTRACE
        // shows as -1.
        NativeMediaSession.setTraceMask(NativeMediaSession.TraceLevelMask.TRACE_LEVEL_MASK_NOTRACE);
        assertEquals("wme engine stand-in 1.0 (trace mask -1)", api.version());
        assertEquals(0, MediaSessionAPI.enableAudioEnhancement(true));
        UseWmeNativeAPI.setUseNativeAPIOnly();
        assertTrue(UseWmeNativeAPI.isUseNativeAPIOnly());
        // Clears the shared flag by hand so that later tests run without native-API-only mode.
        UseWmeNativeAPI.mUseNativeAPIOnly = false;
    }

    @Test
    public void aLoadFailureStopsTheNativeCallsAndIsReported() {
        Context context = RuntimeEnvironment.getApplication();
        MediaSessionAPI.init(context);
        MediaSessionAPI loaded = MediaSessionAPI.INSTANCE;
        loaded.setTraceMask(MediaSessionAPI.TraceLevelMask.TRACE_LEVEL_MASK_INFO);
        // Clearing INSTANCE lets the next init leave a new instance in it instead of keeping the
        // loaded one.
        MediaSessionAPI.INSTANCE = null;
        try {
            MediaSessionAPI.init(null);
            MediaSessionAPI failed = MediaSessionAPI.INSTANCE;
            // Once marked as failed, the instance reports not loaded, and its version is a fixed
            // failure string rather than the engine text.
            failed.setLoadFailure();
            assertFalse(failed.IsNativeLoaded());
            assertEquals("wme-load-failure", failed.version());
            failed.setTraceMask(MediaSessionAPI.TraceLevelMask.TRACE_LEVEL_MASK_ERROR);
            // The loaded instance is read after the failed instance's call and still answers with
            // the engine text and a mask of 2.
            assertEquals("wme engine stand-in 1.0 (trace mask 2)", loaded.version());
        } finally {
            // Restores the loaded instance and the application context, since init(null) ran on
            // the shared state.
            MediaSessionAPI.INSTANCE = loaded;
            NativeMediaSession.SetContext(context);
        }
    }
}
