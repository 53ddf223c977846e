package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.daltadex.wseclient.grafika.GLRenderEntity;
import com.daltadex.wseclient.grafika.RenderThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DecodedRenderTest {
    private HostVideo.ShownView view;
    private AvcDecoder decoder;

    /** A started decoder in texture mode whose pictures (640x352) go to a shown view. */
    @Before
    public void decoderOnAShownView() {
        Context context = RuntimeEnvironment.getApplication();
        HostVideo.setUp(context);
        view = new HostVideo.ShownView(context, 640, 360);
        decoder = new AvcDecoder(0x2002);
        decoder.init();
        decoder.tryConfig(null, 640, 352, HostVideo.sps(640, 352), HostVideo.pps());
        decoder.start();
        decoder.assignSurfaceView(view, 0x2003);
    }

    @Test
    public void aFrameIsDrawnTurnedByItsTimestampsLowBitsAndAnswersASnapshot() throws Exception {
        CompletableFuture<Bitmap> saved = new CompletableFuture<>();
        assertTrue(decoder.GetGLRenderEntity().saveFrame(saved::complete));
        byte[] key = HostVideo.keyFrame(640, 352);

        // Low bits 3: 270 degrees, so the 640x352 picture is saved upright as 352x640.
        decoder.decodeFrame(key, key.length, 2000 | 3, 2);
        HostVideo.runDecoders(3);

        Bitmap snapshot = saved.get(5, TimeUnit.SECONDS);
        assertEquals(352, snapshot.getWidth());
        assertEquals(640, snapshot.getHeight());
        assertEquals(1, view.renderer.drawn.get());
        decoder.uninit();
        view.hide();
    }

    @Test
    public void aDestroyedRenderLeavesTheKernelsDecodedRenders() throws Exception {
        List<?> renders = (List<?>) HostVideo.field(RenderThread.getInstance().getKernel(), "mDecodeRenders");
        GLRenderEntity render = decoder.GetGLRenderEntity();
        assertTrue(renders.contains(render));

        decoder.uninit();

        assertFalse(renders.contains(render));
        assertEquals(null, decoder.GetGLRenderEntity());
        view.hide();
    }
}
