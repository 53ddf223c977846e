package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltadex.wseclient.grafika.RenderThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SurfaceEncodingTest {
    @Before
    public void hostCodecs() {
        HostVideo.setUp(RuntimeEnvironment.getApplication());
    }

    @After
    public void noLayers() throws Exception {
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[0]);
        RenderThread.renderThreadSetNativeDataSink(0);
        HostVideo.runRenderThread();
    }

    /** One frame the engine holds, drawn by the render thread. */
    private static void frame() throws Exception {
        RenderThread.renderThreadUpdateFrame(0x2102, 640, 360);
        HostVideo.runRenderThread();
    }

    @Test
    public void encodedLayersReachTheEngineSinkParameterSetsFirst() throws Exception {
        RenderThread.renderThreadSetNativeDataSink(0x2101);
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {
                HostVideo.layer(640, 360, 30, 512000),
                HostVideo.layer(320, 180, 15, 256000)});

        String engine = HostVideo.engineLines(() -> {
            for (long ptsUs = 40000; ptsUs <= 80000; ptsUs += 40000) {
                frame();
                HostVideo.encodeDrawnFrame(ptsUs);
            }
            frame();
            return null;
        });

        assertTrue(engine, engine.contains("sink 8449: encoded NAL 1 (type 7, frame type 1), 14 bytes of 640x360 at 40,"));
        assertTrue(engine, engine.contains("sink 8449: encoded NAL 3 (type 5, frame type 1, last), 2138 bytes of 640x360 at 40,"));
        assertTrue(engine, engine.contains("sink 8449: encoded NAL 1 (type 7, frame type 1), 13 bytes of 320x180 at 40,"));
        assertTrue(engine, engine.contains("sink 8449: encoded NAL 3 (type 5, frame type 1, last), 2138 bytes of 320x180 at 40,"));
    }

    @Test
    public void aLayerTakesTheTierItsSizeReachesAndTheStepAtOrBelowItsBitrate() throws Exception {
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
    public void aForcedKeyFrameWaitsHalfASecondAfterTheLayersLastUnlessInstant() throws Exception {
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {HostVideo.layer(640, 360, 30, 512000)});
        RenderThread.renderThreadEncodeForceKeyFrame(0, 640 << 16 | 360);
        frame();
        RenderThread.renderThreadEncodeForceKeyFrame(0, 640 << 16 | 360);
        frame();
        assertEquals(1, HostVideo.keyFrameRequests().size());

        // The engine's clock (LeJNI.nativeTime) is the host's monotonic clock.
        Thread.sleep(510);
        frame();
        assertEquals(2, HostVideo.keyFrameRequests().size());

        RenderThread.renderThreadEncodeForceKeyFrame(1, 640 << 16 | 360);
        frame();
        assertEquals("forceKeyFrame, resolution = 640x360", HostVideo.keyFrameRequests().get(2));
    }
}
