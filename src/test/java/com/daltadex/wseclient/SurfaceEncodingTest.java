/*
 * Drives the render thread through its static calls (data sink, encode layers, frames, forced key
 * frames) against HostVideo's shadowed codecs, window surfaces and presentation, then checks which
 * encoders were made, what each coded and what reached the engine sink. Each test sets layers,
 * pushes frames spaced in host time through frame, and runs the render thread before checking; the
 * @After step clears layers and sink so no encoder outlives a test. The last test checks that
 * ConcurrentObjectPool makes objects again after its makes have failed.
 */
package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daltadex.wseclient.grafika.RenderThread;
import com.daltadex.wseclient.util.ConcurrentObjectPool;
import com.daltadex.wseclient.util.ObjectPool;
import com.daltadex.wseclient.util.PoolableObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostVideo.InputSurfaceCodec.class, HostVideo.WindowSurfaces.class, HostVideo.Presentation.class})
public class SurfaceEncodingTest {
    @Before
    public void hostCodecs() {
        HostVideo.setUp(RuntimeEnvironment.getApplication());
    }

    @After
    public void noLayers() throws Exception {
        // Clearing the layers and the sink, then running the render thread, keeps one test's
        // encoders and sink out of the next.
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[0]);
        RenderThread.renderThreadSetNativeDataSink(0);
        HostVideo.runRenderThread();
    }

    /** One frame the engine holds, gapMs after the last, drawn by the render thread into the encoders. */
    private static void frame(long gapMs) throws Exception {
        // A real sleep, since frame-rate and key-frame timing go by the host's monotonic clock.
        Thread.sleep(gapMs);
        RenderThread.renderThreadUpdateFrame(0x2102, 640, 360);
        // The frame is drawn and encoded only once the render thread has run.
        HostVideo.runRenderThread();
    }

    @Test
    public void encodedLayersReachTheEngineSinkParameterSetsFirst() throws Exception {
        RenderThread.renderThreadSetNativeDataSink(0x2101);
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {
                HostVideo.layer(640, 360, 30, 512000),
                HostVideo.layer(320, 180, 15, 256000)});

        // The block returns null only because engineLines takes a value-returning block; the lines
        // collected while it runs are what the asserts search.
        String engine = HostVideo.engineLines(() -> {
            frame(40);
            frame(40);
            return null;
        });

        // The sink 0x2101 appears as 8449 in the engine lines; for each layer the type 7 parameter
        // set comes as NAL 1, ahead of the type 5 NAL marked last.
        assertTrue(engine, engine.contains("sink 8449: encoded NAL 1 (type 7, frame type 1), 14 bytes of 640x360 at "));
        assertTrue(engine, engine.contains("sink 8449: encoded NAL 3 (type 5, frame type 1, last), 2138 bytes of 640x360 at "));
        assertTrue(engine, engine.contains("sink 8449: encoded NAL 1 (type 7, frame type 1), 13 bytes of 320x180 at "));
        assertTrue(engine, engine.contains("sink 8449: encoded NAL 3 (type 5, frame type 1, last), 2138 bytes of 320x180 at "));
    }

    @Test
    public void eachLayerKeepsTheFramesOfItsOwnFrameRate() throws Exception {
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {
                HostVideo.layer(640, 360, 30, 512000),
                HostVideo.layer(320, 180, 15, 256000)});
        // Running the render thread first keeps encoder set-up out of the one-second window.
        HostVideo.runRenderThread();
        long start = LeJNI.nativeTime();
        while (LeJNI.nativeTime() - start < 1000) {
            frame(10);
        }

        // One second of frames about 10 ms apart: each layer keeps the first, then one per 1/fps s
        // at most (a slower host draws fewer frames, each layer still keeps its own share).
        int high = HostVideo.encoder.coded(640, 360).size(), low = HostVideo.encoder.coded(320, 180).size();
        // The lower bounds allow a slower host, and low < high keeps the 15 fps layer behind the
        // 30 fps one.
        assertTrue(high + " at 30 fps", high >= 16 && high <= 33);
        assertTrue(low + " at 15 fps", low >= 8 && low <= 17 && low < high);
    }

    @Test
    public void aLayerTakesTheTierItsSizeReachesAndTheStepAtOrBelowItsBitrate() throws Exception {
        // Worked: 960x540 reaches the 640x360 tier but not 1080p and 480000 snaps down to 450000;
        // 5000000 snaps to 2800000; 300x170 reaches only 320x180 and 100000 snaps to 64000.
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {
                HostVideo.layer(960, 540, 24, 480000),
                HostVideo.layer(1920, 1080, 30, 5000000), HostVideo.layer(300, 170, 15, 100000)});
        HostVideo.runRenderThread();

        // Each encoder starts at its tier's default bitrate, then is reset to the snapped one.
        assertEquals("[640x360 512000 bps CBR 30 fps, 640x360 450000 bps CBR 24 fps, "
                + "1920x1080 1800000 bps CBR 30 fps, 1920x1080 2800000 bps CBR 30 fps, "
                + "320x180 256000 bps CBR 30 fps, 320x180 64000 bps CBR 15 fps]", HostVideo.encoder.taken());
    }

    @Test
    public void aKeyFrameForAllLayersReaches1080pAndAnEncoderTheHostRefusedIsReleased() throws Exception {
        // The 360p encoder is made at its tier's default bitrate, then again at the layer's, which
        // the host refuses: that codec never starts.
        HostVideo.encoder.refusedBitrate = 450000;
        // The refused bitrate is this 360p layer's own, so only its second encoder fails.
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {
                HostVideo.layer(640, 360, 30, 450000), HostVideo.layer(1920, 1080, 30, 1800000)});
        frame(40);
        // The first argument 1 makes the request instant and -1 applies it to all layers.
        RenderThread.renderThreadEncodeForceKeyFrame(1, -1);
        frame(40);
        // Half a second on, so this request holds back no later key frame.
        frame(510);
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[0]);
        HostVideo.runRenderThread();

        // The first frame and the forced one are IDRs and the 510 ms frame is P; an empty held
        // list means the refused 360p codec was released as well.
        assertEquals(Arrays.asList("IDR", "IDR", "P"), HostVideo.encoder.coded(1920, 1080));
        assertTrue(HostVideo.encoder.held + " still held", HostVideo.encoder.held.isEmpty());
    }

    @Test
    public void aForcedKeyFrameIsAnIdrHalfASecondAfterTheLayersLastUnlessInstant() throws Exception {
        RenderThread.renderThreadSetNativeDataSink(0x2103);
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {HostVideo.layer(640, 360, 30, 512000)});
        String engine = HostVideo.engineLines(() -> {
            frame(40);
            // The layer is packed as width << 16 | height, here 640 << 16 | 360.
            RenderThread.renderThreadEncodeForceKeyFrame(0, 640 << 16 | 360);
            frame(40);
            // Only 40 ms after the last IDR, this request waits: the next frame is P and the 510
            // ms frame is the IDR.
            RenderThread.renderThreadEncodeForceKeyFrame(0, 640 << 16 | 360);
            frame(40);
            // The engine's clock (LeJNI.nativeTime) is the host's monotonic clock.
            frame(510);
            RenderThread.renderThreadEncodeForceKeyFrame(1, 640 << 16 | 360);
            frame(40);
            return null;
        });

        // Four forced or first IDRs reach the engine; split's length minus one counts the type 5
        // NALs marked last.
        assertEquals(Arrays.asList("IDR", "IDR", "P", "IDR", "IDR"), HostVideo.encoder.coded(640, 360));
        assertEquals(engine, 4, engine.split("\\(type 5, frame type 1, last\\), 2138 bytes of 640x360").length - 1);
    }

    @Test
    public void theOutputParamPoolMakesParamsAgainOnceFailedMakesPass() {
        // A one-element array lets the anonymous class count its makes.
        int[] makes = {0};
        // As the render kernel makes it, with the default maximum of 20 params.
        ObjectPool<SvcEncodeOutputParam> pool = new ConcurrentObjectPool<SvcEncodeOutputParam>(
                new PoolableObject<SvcEncodeOutputParam>() {
                    @Override
                    public SvcEncodeOutputParam make() throws Exception {
                        // The first 20 makes fail, then allocation works again.
                        if (makes[0]++ < 20) {
                            throw new Exception("Allocate SvcEncodeOutputParam fail");
                        }
                        return new SvcEncodeOutputParam();
                    }
                    @Override
                    public void destroy(SvcEncodeOutputParam o) {
                    }
                });
        // Looping on the make count holds however many makes each getObj tries; each failed make
        // leaves getObj with null.
        while (makes[0] < 20) {
            assertNull(pool.getObj());
        }
        // The twenty-first make succeeds, so the pool keeps making after its failures.
        assertNotNull(pool.getObj());
    }
}
