package com.daltadex.wseclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;

import com.daltadex.wme.MediaSessionAPI;
import com.daltadex.wseclient.grafika.RenderThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

/**
 * The engine side, as the native engine drives the library's video helpers: each step prints what
 * the library (or the engine stand-in) gave back. Run it with the example command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineSideExample {
    private static void print(String step, Object result) {
        System.out.println(step + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaSessionAPI.init(context);

        // The engine starts the render thread, which builds its GL kernel.
        RenderThread.renderThreadStart();
        print("renderThreadStart()", "running " + RenderThread.renderThreadIsRunning()
                + ", camera texture " + RenderThread.renderThreadGetTextureId()
                + ", monotonic time " + LeJNI.nativeTime() + " ms");

        // Health status: the capture side reports each encoded frame; StatusController turns the
        // counts into rates once its 5 s period has run, and the engine reads them through LeJNI.
        StatusController status = StatusController.instance();
        LibraryThreads.runningLooper(status);
        for (int frame = 0; frame < 150; frame++) {
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE, 1);
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE, 2500);
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT, 1);
        }
        status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST, 2);
        status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE, 1);
        status.update_2x16bit_HealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION, 640 << 16 | 360);
        print("updateIntHealthStatus(...) for 150 frames of 2500 bytes", "frame count "
                + LeJNI.statuscontroller_healthstatus_queryencodeframecount() + ", fps before the period "
                + LeJNI.statuscontroller_healthstatus_queryencodefps());
        LibraryThreads.runHealthPeriod();
        int resolution = LeJNI.statuscontroller_healthstatus_queryencoderesolution();
        print("queryencoderesolution()", String.format("0x%08x (%dx%d)", resolution, resolution >> 16, resolution & 0xFFFF));
        print("queryencodefps()", LeJNI.statuscontroller_healthstatus_queryencodefps());
        print("queryencodebps()", LeJNI.statuscontroller_healthstatus_queryencodebps());
        print("queryencodeframecount()", LeJNI.statuscontroller_healthstatus_queryencodeframecount());
        print("queryencodekeyframerequest()", LeJNI.statuscontroller_healthstatus_queryencodekeyframerequest());
        print("queryencodekeyframegenerate()", LeJNI.statuscontroller_healthstatus_queryencodekeyframegenerate());

        // The host's two cameras, set up through Robolectric's camera shadows.
        HostCameras.setUp(context);
        cameraList(context);
        camera1Capture();
        camera2Capture(context);
    }

    private static String sizes(List<WseCameraSize> sizes) {
        StringBuilder s = new StringBuilder();
        for (WseCameraSize size : sizes) {
            s.append(s.length() > 0 ? ", " : "").append(size.width).append('x').append(size.height);
        }
        return "[" + s + "]";
    }

    private static String ranges(List<int[]> ranges) {
        StringBuilder s = new StringBuilder();
        for (int[] range : ranges) {
            s.append(s.length() > 0 ? ", " : "").append(range[0]).append('-').append(range[1]);
        }
        return "[" + s + "]";
    }

    /** The engine lists the cameras and their capabilities, through Camera1 and then Camera2. */
    private static void cameraList(Context context) {
        for (Context camera2 : new Context[] {null, context}) {
            WseCamera2Capture.EnableCamera2(camera2);
            WseCameraInfoCollectorProxy collector = new WseCameraInfoCollectorProxy();
            String api = camera2 == null ? "Camera1" : "Camera2";
            List<Integer> ids = collector.getCameraList();
            print(api + ": getNumOfCameras(), getCameraList()", collector.getNumOfCameras() + ", " + ids);
            for (int id : ids) {
                boolean open = collector.openCamera(id);
                print(api + ": openCamera(" + id + ")", open + ": facing " + collector.getFacing() + ", orientation "
                        + collector.getOrientation() + ", formats " + collector.getSupportedCaptureFormats()
                        + ", fps ranges " + ranges(collector.getSupportedCaptureFpsRanges())
                        + ", sizes " + sizes(collector.getSupportedCaptureSizes()));
                collector.closeCamera();
            }
        }
    }

    /** Plays the camera: fills the first buffer the library queued and hands it to its preview callback. */
    private static void deliverPreviewFrame(WseCameraCapture capture, int seed) {
        ShadowCamera camera = shadowOf((Camera) capture.getCamera());
        byte[] buffer = camera.getAddedCallbackBuffers().get(0);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (i + seed);
        }
        camera.invokePreviewCallback(buffer);
        print("the camera fills a queued " + buffer.length + "-byte buffer with a preview frame",
                "handed back to the camera " + (camera.getAddedCallbackBuffers().lastIndexOf(buffer) > 0));
    }

    private static String preview(WseCameraCapture capture) {
        ShadowCamera camera = shadowOf((Camera) capture.getCamera());
        return "previewing " + camera.isPreviewing() + ", " + camera.getAddedCallbackBuffers().size()
                + " buffers of " + camera.getAddedCallbackBuffers().get(0).length + " bytes queued, video orientation "
                + capture.getVideoOrientation();
    }

    /** The engine captures from the back camera through Camera1, then changes to the front one. */
    private static void camera1Capture() {
        WseCameraCapture capture = new WseCameraCapture(HostCameras.BACK);
        print("WseCameraCapture(0).init()", capture.init() + ", facing " + capture.mCameraFacing + ", orientation "
                + capture.mCameraOrientation + ", preview texture " + capture.mTextureId);
        capture.setFormat(ImageFormat.NV21, 640, 480, 30);
        int[] range = new int[2];
        ((Camera) capture.getCamera()).getParameters().getPreviewFpsRange(range);
        print("setFormat(NV21, 640, 480, 30)", "getFormat() " + Arrays.toString(capture.getFormat())
                + ", preview fps range " + range[0] + "-" + range[1]);
        capture.setHandle(0x6a1);
        print("setHandle(0x6a1), start()", capture.start() + ", " + preview(capture));
        deliverPreviewFrame(capture, 0);

        Camera back = (Camera) capture.getCamera();
        print("changeDevice(1)", capture.changeDevice(HostCameras.FRONT) + ", back camera released "
                + shadowOf(back).isReleased() + ", facing " + capture.mCameraFacing + ", orientation "
                + capture.mCameraOrientation);
        capture.setFormat(ImageFormat.NV21, 320, 240, 15);
        print("setFormat(NV21, 320, 240, 15), start()", "getFormat() " + Arrays.toString(capture.getFormat()) + ", "
                + capture.start() + ", " + preview(capture));
        deliverPreviewFrame(capture, 1);
        Camera front = (Camera) capture.getCamera();
        capture.stop();
        print("stop()", "previewing " + shadowOf(front).isPreviewing());
        capture.uninit();
        print("uninit()", "front camera released " + shadowOf(front).isReleased() + ", getCamera() " + capture.getCamera());
    }

    /**
     * The engine captures from the back camera through Camera2. A minor capture, the library's hook for
     * a second consumer, shows the image reader the preview session is built with. Robolectric carries
     * the capture through opening the device, the preview session and its repeating request. Its
     * images have no planes, so no frame reaches the stand-in's updateCaptureDataByteArray, and its
     * session cannot abort captures, so stop() ends there.
     */
    private static void camera2Capture(Context context) {
        WseCamera2Capture.EnableCamera2(context);
        HostCameras.SessionWatch session = new HostCameras.SessionWatch();
        WseCamera2Capture.setMinorCapture(session);
        WseCamera2Capture capture = new WseCamera2Capture(HostCameras.BACK);
        print("WseCamera2Capture(0).init()", capture.init() + ", facing " + capture.mCameraFacing + ", orientation "
                + capture.mCameraOrientation);
        capture.setFormat(ImageFormat.NV21, 600, 400, 30);
        print("setFormat(NV21, 600, 400, 30)", "getFormat() " + Arrays.toString(capture.getFormat())
                + ", AE fps range " + capture.bestFpsRange);
        capture.setHandle(0x6a2);
        print("setHandle(0x6a2), start()", capture.start());
        HostCameras.runCamera2Thread();
        print("the opened camera's preview session gets an image reader", session.reader.getWidth() + "x"
                + session.reader.getHeight() + " format " + session.reader.getImageFormat() + ", AE fps range "
                + session.fpsRange);
        print("getCamera()", "camera device " + ((CameraDevice) capture.getCamera()).getId()
                + ", video orientation " + capture.getVideoOrientation() + ", preview texture " + capture.mTextureId);
        try {
            capture.stop();
            print("stop()", "getCamera() " + capture.getCamera());
        } catch (NullPointerException e) {
            print("stop()", "repeating request stopped, then Robolectric's capture session fails in "
                    + e.getStackTrace()[0].getMethodName() + "()");
        }
        capture.uninit();
        print("uninit()", "preview SurfaceTexture " + capture.mSurfaceTexture);
        WseCamera2Capture.setMinorCapture(null);
    }
}
