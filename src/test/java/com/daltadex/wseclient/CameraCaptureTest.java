/*
 * Checks camera listing and frame capture on both the Camera1 and the Camera2 paths, using the
 * Robolectric cameras that HostCameras installs. Before each test, setup initializes the media
 * API, starts the render thread and installs the host cameras. EnableCamera2 with null selects the
 * Camera1 path and with a context the Camera2 one, and the collector and capture classes follow
 * that choice. Capture tests run init, setFormat, setHandle and start, then stop and uninit. They
 * check what reaches the camera, the capture session and the engine.
 */
package com.daltadex.wseclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.Range;

import com.daltadex.wme.MediaSessionAPI;
import com.daltadex.wseclient.grafika.RenderThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostCameras.PlanesImage.class)
public class CameraCaptureTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUpTheEngineAndCameras() {
        MediaSessionAPI.init(context);
        RenderThread.renderThreadStart();
        HostCameras.setUp(context);
    }

    /**
     * Reads the preview fps range that the Camera1 capture set on its camera, in Camera1's units
     * of thousandths of a frame per second.
     */
    private static int[] previewFpsRange(WseCameraCapture capture) {
        int[] range = new int[2];
        ((Camera) capture.getCamera()).getParameters().getPreviewFpsRange(range);
        return range;
    }

    @Test
    public void listsEachCameraAndItsCapabilitiesThroughCamera1AndCamera2() {
        for (Context camera2 : new Context[] {null, context}) {
            WseCamera2Capture.EnableCamera2(camera2);
            WseCameraInfoCollectorProxy collector = new WseCameraInfoCollectorProxy();
            // Both paths list ids 0 and 1, and the front camera reports facing 1 and orientation
            // 270.
            assertEquals(Arrays.asList(0, 1), collector.getCameraList());
            assertTrue(collector.openCamera(HostCameras.FRONT));
            assertEquals(1, collector.getFacing());
            assertEquals(270, collector.getOrientation());
            assertTrue(collector.getSupportedCaptureFormats().contains(ImageFormat.YV12));
            List<int[]> ranges = collector.getSupportedCaptureFpsRanges();
            // The second fps range reads 10000-30000 on both paths, so the Camera2 ranges are
            // given in the same thousandths as Camera1.
            assertArrayEquals(new int[] {10000, 30000}, ranges.get(1));
            List<WseCameraSize> sizes = collector.getSupportedCaptureSizes();
            assertEquals(2, sizes.size());
            assertEquals(640, sizes.get(1).width);
            assertEquals(480, sizes.get(1).height);
            collector.closeCamera();
        }
    }

    @Test
    public void camera2ListsTheNumberedCamerasPastAnExternalOne() {
        // A camera with a non-numeric id is added to the Camera2 service, yet the list still holds
        // only 0 and 1.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("ext0", ShadowCameraCharacteristics.newCameraCharacteristics());
        WseCamera2Capture.EnableCamera2(context);
        assertEquals(Arrays.asList(0, 1), new WseCameraInfoCollectorProxy().getCameraList());
    }

    @Test
    public void theWhiteListRemovesYV12OnAListedModel() {
        // On this model YV12 is removed, leaving one format on Camera1 and two on Camera2.
        ShadowBuild.setModel("GT-I9300");
        for (Context camera2 : new Context[] {null, context}) {
            WseCamera2Capture.EnableCamera2(camera2);
            WseCameraInfoCollectorProxy collector = new WseCameraInfoCollectorProxy();
            collector.openCamera(HostCameras.BACK);
            List<Integer> formats = collector.getSupportedCaptureFormats();
            assertFalse(formats.contains(ImageFormat.YV12));
            assertEquals(camera2 == null ? 1 : 2, formats.size());
            collector.closeCamera();
        }
    }

    @Test
    public void capturesCamera1PreviewFramesForTheEngine() {
        WseCameraCapture capture = new WseCameraCapture(HostCameras.BACK);
        assertTrue(capture.init());
        capture.setFormat(ImageFormat.NV21, 640, 480, 30);
        assertArrayEquals(new int[] {ImageFormat.NV21, 640, 480, 30}, capture.getFormat());
        capture.setHandle(0x6a1);
        assertTrue(capture.start());
        ShadowCamera camera = shadowOf((Camera) capture.getCamera());
        assertTrue(camera.isPreviewing());
        byte[] buffer = camera.getAddedCallbackBuffers().get(0);
        // NV21 uses 12 bits per pixel, so 640 * 480 * 3 / 2 = 460800 bytes, and the buffer holds
        // one byte more.
        assertEquals(640 * 480 * 3 / 2 + 1, buffer.length);

        // The frame goes to the engine, and its buffer back to the camera.
        camera.invokePreviewCallback(buffer);
        // After the callback, the fourth added buffer is the same array that was delivered.
        assertEquals(4, camera.getAddedCallbackBuffers().size());
        assertSame(buffer, camera.getAddedCallbackBuffers().get(3));

        // Switching device releases the back camera and opens the front one, whose orientation is
        // 270. Uninit later releases the front camera.
        assertTrue(capture.changeDevice(HostCameras.FRONT));
        assertTrue(camera.isReleased());
        assertEquals(270, capture.getVideoOrientation());
        Camera front = (Camera) capture.getCamera();
        capture.stop();
        capture.uninit();
        assertTrue(shadowOf(front).isReleased());
    }

    @Test
    public void camera1PrefersAFixedRateNearTheRequestThenARangeHoldingIt() {
        WseCameraCapture capture = new WseCameraCapture(HostCameras.BACK);
        capture.init();
        // A request of 29 fps picks the fixed 30000 range, while 20 fps gets the 7000-30000 range
        // that contains it.
        capture.setFormat(ImageFormat.NV21, 640, 480, 29);
        assertArrayEquals(new int[] {30000, 30000}, previewFpsRange(capture));
        capture.setFormat(ImageFormat.NV21, 640, 480, 20);
        assertArrayEquals(new int[] {7000, 30000}, previewFpsRange(capture));
        capture.uninit();
    }

    @Test
    public void capturesThroughCamera2ForTheEngine() throws Exception {
        HostCameras.SessionWatch session = new HostCameras.SessionWatch();
        // The session watch records the reader and the fps range that the capture session
        // receives. It is cleared in finally so it does not reach later tests.
        WseCamera2Capture.setMinorCapture(session);
        try {
            WseCamera2Capture.EnableCamera2(context);
            WseCamera2Capture capture = new WseCamera2Capture(HostCameras.BACK);
            assertTrue(capture.init());
            capture.setFormat(ImageFormat.NV21, 600, 400, 24);
            // A request for NV21 at 600x400 and 24 fps yields YUV_420_888 at 640x480, and the
            // session range 7-30 contains 24.
            assertArrayEquals(new int[] {ImageFormat.YUV_420_888, 640, 480}, capture.getFormat());
            capture.setHandle(0x6a2);
            assertTrue(capture.start());
            // Camera2 callbacks run on this test-driven thread, which must end once the capture
            // stops.
            Thread camera2 = HostCameras.runCamera2Thread();

            assertEquals("0", ((CameraDevice) capture.getCamera()).getId());
            assertEquals(640, session.reader.getWidth());
            assertEquals(480, session.reader.getHeight());
            assertEquals(ImageFormat.YUV_420_888, session.reader.getImageFormat());
            assertEquals(new Range<>(7, 30), session.fpsRange);

            String engine = HostVideo.engineLines(() -> {
                HostCameras.deliverCamera2Frame(session.reader);
                return null;
            });
            // At 640x480, the Y plane is 307200 bytes and each chroma plane 320 * 240 = 76800,
            // with pixel stride 1 and row strides 640 and 320. 35 is the value of
            // ImageFormat.YUV_420_888.
            assertTrue(engine, engine.contains(", 640x480 format 35 rotation 90, planes 307200/76800/76800 bytes "
                    + "(strides 1,640 1,320 1,320)"));

            // The session is allowed to abort before stop; stop then clears the camera and ends
            // the camera2 thread.
            HostCameras.letSessionAbort(capture);
            capture.stop();
            assertNull(capture.getCamera());
            assertFalse(camera2.isAlive());
            capture.uninit();
        } finally {
            WseCamera2Capture.setMinorCapture(null);
        }
    }

    @Test
    public void camera2PrefersAFixedRangeThatMatchesThenARangeHoldingIt() {
        WseCamera2Capture.EnableCamera2(context);
        WseCamera2Capture capture = new WseCamera2Capture(HostCameras.BACK);
        capture.init();
        capture.setFormat(ImageFormat.NV21, 640, 480, 30);
        // A request of 30 fps picks the fixed 30-30 range, and 20 fps picks the 7-30 range that
        // holds it.
        assertEquals(new Range<>(30, 30), capture.bestFpsRange);
        capture.setFormat(ImageFormat.NV21, 640, 480, 20);
        assertEquals(new Range<>(7, 30), capture.bestFpsRange);
    }
}
