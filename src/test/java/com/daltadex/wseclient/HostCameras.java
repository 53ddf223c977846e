package com.daltadex.wseclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * The host's two cameras, set up through Robolectric's camera shadows for both Camera1 and Camera2:
 * a back camera (id 0, mounted at 90 degrees) and a front one (id 1, at 270), with their preview
 * sizes, NV21/YV12 (Camera1) or YUV_420_888/YV12 (Camera2) formats and fps ranges.
 */
final class HostCameras {
    static final int BACK = 0;
    static final int FRONT = 1;

    static void setUp(Context context) {
        // Fps ranges here are in frames per second; add scales them for Camera1. The front camera
        // has no 1280x720.
        add(context, BACK, 90, new int[][] {{320, 240}, {640, 480}, {1280, 720}}, new int[][] {{15, 15}, {7, 30}, {30, 30}});
        add(context, FRONT, 270, new int[][] {{320, 240}, {640, 480}}, new int[][] {{15, 15}, {10, 30}});
    }

    /** A minor capture that keeps the image reader and AE fps range a Camera2 preview session is built with. */
    static final class SessionWatch implements IWseCamera2CaptureMinor {
        ImageReader reader;
        Range<Integer> fpsRange;

        public void openCamera(CameraManager cm, String cameraId) {
        }

        public void onInitImageReader(ImageReader imageReader, Range<Integer> range) {
            reader = imageReader;
            fpsRange = range;
        }

        public void onImageAvailable(Image image, int rotation) {
        }

        public void onBeforeClose() {
        }

        public void onClosed() {
        }
    }

    /**
     * Runs what the camera sent to the library's Camera2 handler thread (open, session, request,
     * images), and returns that thread.
     */
    static Thread runCamera2Thread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Matched by thread name; if no alive thread has that name, nothing runs and null
            // comes back.
            if (looper.getThread().isAlive() && looper.getThread().getName().equals("Camera2")) {
                shadowOf(looper).idle();
                return looper.getThread();
            }
        }
        return null;
    }

    /** The camera draws a frame into the image reader's Surface, and the reader's listener gets its image. */
    static void deliverCamera2Frame(ImageReader reader) {
        Canvas canvas = reader.getSurface().lockCanvas(null);
        reader.getSurface().unlockCanvasAndPost(canvas);
        runCamera2Thread();
    }

    /** The camera's preview SurfaceTexture signals a frame, and the main looper hands it to its listener. */
    static void deliverTextureFrame(SurfaceTexture texture) {
        HostVideo.frameAvailable(texture);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's capture session has no abort drainer, so abortCaptures() fails unless the
     * session is already aborting: this marks the capture's session so, and stop() completes.
     */
    static void letSessionAbort(WseCamera2Capture capture) throws ReflectiveOperationException {
        // Both field names are read by reflection, so a rename of mSession or mAborting breaks
        // this only at run time.
        ReflectionHelpers.setField(HostVideo.field(capture, "mSession"), "mAborting", true);
    }

    /**
     * Gives a Camera2 image its planes, which Robolectric's images lack (nativeCreatePlanes is not
     * shadowed): YUV 4:2:0 as three planes, a full-size Y and quarter-size U and V, each with a
     * pixel stride of 1 and rows of its own width. Declared through @Config(shadows = ...); it extends
     * ShadowSurfaceImage, as Robolectric's ShadowImageReader casts the image's shadow to that.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class PlanesImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
            Class<?> plane = ReflectionHelpers.loadClass(image.getClass().getClassLoader(),
                    "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(plane, numPlanes);
            for (int i = 0; i < numPlanes; i++) {
                // U and V are half the Y plane's width and height, rounded down: 640x480 gives a Y
                // plane of 307200 bytes and two 320x240 planes of 76800 bytes.
                int width = i == 0 ? getWidth() : getWidth() / 2;
                int height = i == 0 ? getHeight() : getHeight() / 2;
                // Each plane gets the image, its own width as row stride, a pixel stride of 1 and
                // a direct buffer of width * height bytes.
                Array.set(planes, i, ReflectionHelpers.callConstructor(plane, ClassParameter.from(image.getClass(), image),
                        ClassParameter.from(int.class, width), ClassParameter.from(int.class, 1),
                        ClassParameter.from(ByteBuffer.class, ByteBuffer.allocateDirect(width * height))));
            }
            return planes;
        }
    }

    /** Fps ranges are given in frames per second; Camera1 advertises them times 1000. */
    @SuppressWarnings("unchecked")
    private static void add(Context context, int id, int orientation, int[][] sizes, int[][] fpsRanges) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera1 and Camera2 ids are the same number here, so facing follows from the id alone:
        // only FRONT faces front.
        info.facing = id == FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);

        // The shadow keeps the parameters of a camera's first open for all later opens.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        // Starts the size list empty, so only the sizes given here are advertised.
        shadowOf(params).initSupportedPreviewSizes();
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int[] s : sizes) {
            shadowOf(params).addSupportedPreviewSize(s[0], s[1]);
            Size size = new Size(s[0], s[1]);
            // Camera2 gets each size for YUV_420_888, YV12 and, through the overload without a
            // format, the builder's default output format.
            map.addOutputSize(ImageFormat.YUV_420_888, size).addOutputSize(ImageFormat.YV12, size).addOutputSize(size);
        }
        StringBuilder ranges = new StringBuilder();
        Range<Integer>[] aeRanges = new Range[fpsRanges.length];
        for (int i = 0; i < fpsRanges.length; i++) {
            // Camera1 lists ranges as "(min,max)" in thousandths of a frame: {7, 30} becomes
            // "(7000,30000)".
            ranges.append(i > 0 ? "," : "").append('(').append(fpsRanges[i][0] * 1000).append(',')
                    .append(fpsRanges[i][1] * 1000).append(')');
            aeRanges[i] = new Range<>(fpsRanges[i][0], fpsRanges[i][1]);
        }
        // Camera1's names for NV21 and YV12.
        params.set("preview-format-values", "yuv420sp,yuv420p");
        params.set("preview-fps-range-values", ranges.toString());
        // Released so the library can open the camera again; the parameters set above stay with
        // the shadow.
        camera.release();

        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING,
                id == FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, aeRanges);
        // Camera2 ids are the Camera1 ids as strings, "0" and "1".
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(id), characteristics);
    }
}
