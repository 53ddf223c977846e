/*
 * Checks how the render thread draws frames from an AvcDecoder in texture mode, and frames
 * captured by the Camera1 preview. Before each test, a decoder is configured for 640x352 and bound
 * to a 640x360 shown view, which places its GLRenderEntity in the render kernel's list of decoded
 * renders. The tests decode frames and run the host decoders a given number of times. They then
 * read the view's draw count, a saved snapshot, or private fields through HostVideo.field. Each
 * test ends by uninitializing the decoder and hiding the view.
 */
package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;

import com.daltadex.wseclient.grafika.GLRenderEntity;
import com.daltadex.wseclient.grafika.RenderThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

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
        // saveFrame takes a callback for the next drawn frame as a Bitmap, and the future collects
        // it for the wait below.
        assertTrue(decoder.GetGLRenderEntity().saveFrame(saved::complete));
        byte[] key = HostVideo.keyFrame(640, 352);

        // Low bits 3: 270 degrees, so the 640x352 picture is saved upright as 352x640.
        decoder.decodeFrame(key, key.length, 2000 | 3, 2);
        // Runs the host decoders three times so the key frame is decoded and drawn before the
        // snapshot is awaited.
        HostVideo.runDecoders(3);

        Bitmap snapshot = saved.get(5, TimeUnit.SECONDS);
        assertEquals(352, snapshot.getWidth());
        assertEquals(640, snapshot.getHeight());
        assertEquals(1, view.renderer.drawn.get());
        decoder.uninit();
        view.hide();
    }

    @Test
    public void aCircleIsDrawnAtAFullTurnAndAnEffectSwitchedOffIsNoLongerDrawn() throws Exception {
        GLRenderEntity render = decoder.GetGLRenderEntity();
        // The render's effect parameters are read through reflection after each draw to see which
        // effect was used.
        RenderEffectPara drawn = (RenderEffectPara) HostVideo.field(render, "mRenderEffectPara");
        // 360 is a full turn, so the picture is drawn unrotated.
        render.setRotation(360);
        render.setRenderEffect(GLRenderEntity.RENDER_EFFECT_CIRCULAR, 0);
        byte[] key = HostVideo.keyFrame(640, 352);

        // Low bits 0 leave the render's rotation as set. The circle is centred, 352 across.
        decoder.decodeFrame(key, key.length, 2000, 2);
        HostVideo.runDecoders(3);
        assertEquals(RenderEffectPara.WSE_Video_Effect_Type.CIRCULAR_RENDER_EFFECT, drawn.effect_type);
        assertEquals(0.5f, drawn.x0, 1e-6f);
        assertEquals(0.5f, drawn.y0, 1e-6f);
        // A 352-pixel circle in a 640-wide frame gives x_radius 352 / 640 = 0.55, as a fraction of
        // the width.
        assertEquals(352f / 640, drawn.x_radius, 1e-6f);

        render.setRenderEffect(GLRenderEntity.RENDER_EFFECT_ELLIPSE, 0);
        // 0x41 is the header byte of a non-IDR slice, type 1, so this frame follows the key frame
        // decoded before it.
        byte[] frame = HostVideo.nal(0x41, new byte[200]);
        decoder.decodeFrame(frame, frame.length, 2040, 0);
        HostVideo.runDecoders(2);
        assertEquals(RenderEffectPara.WSE_Video_Effect_Type.ELLIPSE_RENDER_EFFECT, drawn.effect_type);

        render.setRenderEffect(GLRenderEntity.RENDER_EFFECT_NONE, 0);
        decoder.decodeFrame(frame, frame.length, 2080, 0);
        HostVideo.runDecoders(2);
        assertEquals(RenderEffectPara.WSE_Video_Effect_Type.NONE_EFFECT, drawn.effect_type);
        // Three frames were decoded with the effect switched between them, and each one was drawn.
        assertEquals(3, view.renderer.drawn.get());
        decoder.uninit();
        view.hide();
    }

    @Test
    public void theLastCapturedFrameIsDrawnByThePreviewInFormat1() throws Exception {
        // The cameras are set up here because only this test captures. One preview frame is
        // captured and held before the capture is torn down.
        HostCameras.setUp(RuntimeEnvironment.getApplication());
        WseCameraCapture capture = new WseCameraCapture(HostCameras.BACK);
        capture.init();
        capture.setFormat(ImageFormat.NV21, 640, 480, 30);
        capture.start();
        ShadowCamera camera = shadowOf((Camera) capture.getCamera());
        camera.invokePreviewCallback(camera.getAddedCallbackBuffers().get(0));
        capture.uninit();
        Surface surface = new Surface(new SurfaceTexture(0));
        // A surface over texture 0 gives the render thread a window, and the surface change sets
        // its size to 640x360 before the frame update.
        RenderThread.renderThreadSurfaceInit(surface, null);
        RenderThread.renderThreadSurfaceChanged(surface, 640, 360);

        String engine = HostVideo.engineLines(() -> {
            // Handle 0x2004 is 8196 in decimal, the number that the engine log shows for this
            // render.
            RenderThread.renderThreadUpdateFrame(0x2004, 640, 480);
            HostVideo.runRenderThread();
            return null;
        });

        assertTrue(engine, engine.contains("render 8196: texture update 1, the held 640x480 frame as Y/U/V textures"));
        assertTrue(engine, engine.contains(": format 1"));
        // Only a draw computes the preview sprite's matrix; format 0 draws no sprite.
        Object sprite = HostVideo.field(RenderThread.getInstance().getKernel().getRender(), "mSprite2d");
        // Element 15 is the bottom-right entry of the 4x4 matrix, which is 1 once the matrix has
        // been computed.
        assertEquals(1f, ((float[]) HostVideo.field(sprite, "mMVPMatrix"))[15], 0f);
        RenderThread.renderThreadSurfaceDestroyed(surface);
        surface.release();
        decoder.uninit();
        view.hide();
    }

    @Test
    public void aDestroyedRenderLeavesTheKernelsDecodedRenders() throws Exception {
        // The kernel's render list is read through reflection; it holds the decoder's render for
        // as long as the decoder is initialized.
        List<?> renders = (List<?>) HostVideo.field(RenderThread.getInstance().getKernel(), "mDecodeRenders");
        GLRenderEntity render = decoder.GetGLRenderEntity();
        assertTrue(renders.contains(render));

        // uninit removes the render from the kernel's list, and the decoder then returns null for
        // it.
        decoder.uninit();

        assertFalse(renders.contains(render));
        assertEquals(null, decoder.GetGLRenderEntity());
        view.hide();
    }
}
