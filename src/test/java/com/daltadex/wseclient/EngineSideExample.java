package com.daltadex.wseclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import com.daltadex.wme.MediaSessionAPI;
import com.daltadex.wseclient.grafika.GLRenderEntity;
import com.daltadex.wseclient.grafika.GLWindowsServer;
import com.daltadex.wseclient.grafika.RenderThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The engine side, as the native engine drives the library's video helpers: each step prints what
 * the library (or the engine stand-in) gave back. Run it with the example command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostCameras.PlanesImage.class, HostVideo.InputSurfaceCodec.class, HostVideo.WindowSurfaces.class,
        HostVideo.Presentation.class})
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
        // 150 reports add up to 150 frames and 375000 bytes. Over a 5 s period that is 30 frames
        // and 75000 bytes a second.
        for (int frame = 0; frame < 150; frame++) {
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE, 1);
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE, 2500);
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT, 1);
        }
        status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST, 2);
        status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE, 1);
        // Shift binds tighter than or, so this packs width into the high 16 bits and height into
        // the low 16: 640x360 gives 0x02800168. Each side must stay below 65536.
        status.update_2x16bit_HealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION, 640 << 16 | 360);
        // The fps query runs before runHealthPeriod, so it prints the value from before any period
        // has run.
        print("updateIntHealthStatus(...) for 150 frames of 2500 bytes", "frame count "
                + LeJNI.statuscontroller_healthstatus_queryencodeframecount() + ", fps before the period "
                + LeJNI.statuscontroller_healthstatus_queryencodefps());
        LibraryThreads.runHealthPeriod();
        int resolution = LeJNI.statuscontroller_healthstatus_queryencoderesolution();
        // The arithmetic shift is exact here because widths stay below 32768; the mask recovers
        // the low 16 bits.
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

        HostVideo.setUp(context);
        decode();
        decodeOversize();
        decodeAfterRelive();
        decodedRender(context);
        encode();
        preview();
        windowServer(context);
    }

    private static String sizes(List<WseCameraSize> sizes) {
        StringBuilder s = new StringBuilder();
        for (WseCameraSize size : sizes) {
            // A separator goes only between items, so an empty list prints "[]".
            s.append(s.length() > 0 ? ", " : "").append(size.width).append('x').append(size.height);
        }
        return "[" + s + "]";
    }

    private static String ranges(List<int[]> ranges) {
        StringBuilder s = new StringBuilder();
        for (int[] range : ranges) {
            // Each range needs at least two entries, a minimum and a maximum.
            s.append(s.length() > 0 ? ", " : "").append(range[0]).append('-').append(range[1]);
        }
        return "[" + s + "]";
    }

    /** The engine lists the cameras and their capabilities, through Camera1 and then Camera2. */
    private static void cameraList(Context context) {
        // null selects Camera1 and the context selects Camera2. A new collector is made on each
        // pass, after EnableCamera2 has chosen the API.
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
                // Each camera is closed before the next id is opened.
                collector.closeCamera();
            }
        }
    }

    /** Plays the camera: fills the first buffer the library queued and hands it to its preview callback. */
    private static void deliverPreviewFrame(WseCameraCapture capture, int seed) {
        ShadowCamera camera = shadowOf((Camera) capture.getCamera());
        // Needs at least one buffer queued, so this is only called after start(); with an empty
        // queue, get(0) throws.
        byte[] buffer = camera.getAddedCallbackBuffers().get(0);
        for (int i = 0; i < buffer.length; i++) {
            // The cast keeps only the low 8 bits, so values wrap every 256 bytes: with seed 1,
            // index 255 gives 0. The seed makes each delivered frame differ from the one before.
            buffer[i] = (byte) (i + seed);
        }
        camera.invokePreviewCallback(buffer);
        // The preview callback runs first, so a later copy of the same buffer in the queue (an
        // index above 0) shows the library added it back for the next frame.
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
    private static void camera1Capture() throws Exception {
        WseCameraCapture capture = new WseCameraCapture(HostCameras.BACK);
        print("WseCameraCapture(0).init()", capture.init() + ", facing " + capture.mCameraFacing + ", orientation "
                + capture.mCameraOrientation + ", preview texture " + capture.mTextureId);
        capture.setFormat(ImageFormat.NV21, 640, 480, 30);
        // Camera.Parameters fills a two-element array with the minimum and maximum preview fps,
        // each scaled by 1000, so 30 fps reads as 30000.
        int[] range = new int[2];
        ((Camera) capture.getCamera()).getParameters().getPreviewFpsRange(range);
        print("setFormat(NV21, 640, 480, 30)", "getFormat() " + Arrays.toString(capture.getFormat())
                + ", preview fps range " + range[0] + "-" + range[1]);
        capture.setHandle(0x6a1);
        print("setHandle(0x6a1), start()", capture.start() + ", " + preview(capture));
        deliverPreviewFrame(capture, 0);

        // Kept now because after changeDevice, getCamera() returns the front camera.
        Camera back = (Camera) capture.getCamera();
        print("changeDevice(1)", capture.changeDevice(HostCameras.FRONT) + ", back camera released "
                + shadowOf(back).isReleased() + ", facing " + capture.mCameraFacing + ", orientation "
                + capture.mCameraOrientation);
        // After changeDevice the format is set again before start(). In the string below,
        // getFormat() is read before start() runs, because concatenation goes left to right.
        capture.setFormat(ImageFormat.NV21, 320, 240, 15);
        print("setFormat(NV21, 320, 240, 15), start()", "getFormat() " + Arrays.toString(capture.getFormat()) + ", "
                + capture.start() + ", " + preview(capture));
        deliverPreviewFrame(capture, 1);
        // The device turns to landscape, and the preview SurfaceTexture signals frames to the render thread.
        WseCameraCapture.setDisplayRotation(Surface.ROTATION_90);
        for (int i = 0; i < 3; i++) {
            HostCameras.deliverTextureFrame(capture.mSurfaceTexture);
        }
        HostVideo.runRenderThread();
        print("setDisplayRotation(ROTATION_90), the preview SurfaceTexture signals 3 frames", "video orientation "
                + capture.getVideoOrientation() + ", the render kernel counted "
                + HostVideo.field(RenderThread.getInstance().getKernel(), "mCapturedFrames") + " captured frames");
        WseCameraCapture.setDisplayRotation(Surface.ROTATION_0);
        // Taken before stop and uninit, because the last print shows getCamera() again after
        // uninit.
        Camera front = (Camera) capture.getCamera();
        capture.stop();
        print("stop()", "previewing " + shadowOf(front).isPreviewing());
        capture.uninit();
        print("uninit()", "front camera released " + shadowOf(front).isReleased() + ", getCamera() " + capture.getCamera());
    }

    /**
     * The engine captures from the back camera through Camera2. A minor capture, the library's hook for
     * a second consumer, shows the image reader the preview session is built with. Robolectric carries
     * the capture through opening the device, the preview session and its repeating request; the
     * camera draws its frames into the reader's Surface, and each image's planes go to the engine.
     */
    private static void camera2Capture(Context context) throws Exception {
        WseCamera2Capture.EnableCamera2(context);
        HostCameras.SessionWatch session = new HostCameras.SessionWatch();
        // The minor capture is static. It is set before the capture is built and started so the
        // session it watches includes the reader. It is cleared at the end so later captures do
        // not report to it.
        WseCamera2Capture.setMinorCapture(session);
        WseCamera2Capture capture = new WseCamera2Capture(HostCameras.BACK);
        print("WseCamera2Capture(0).init()", capture.init() + ", facing " + capture.mCameraFacing + ", orientation "
                + capture.mCameraOrientation);
        capture.setFormat(ImageFormat.NV21, 600, 400, 30);
        print("setFormat(NV21, 600, 400, 30)", "getFormat() " + Arrays.toString(capture.getFormat())
                + ", AE fps range " + capture.bestFpsRange);
        capture.setHandle(0x6a2);
        print("setHandle(0x6a2), start()", capture.start());
        // Runs only after start(), which requests the device open. The thread returned here is
        // checked again after stop().
        Thread handlerThread = HostCameras.runCamera2Thread();
        print("the opened camera's preview session gets an image reader", session.reader.getWidth() + "x"
                + session.reader.getHeight() + " format " + session.reader.getImageFormat() + ", AE fps range "
                + session.fpsRange);
        print("getCamera()", "camera device " + ((CameraDevice) capture.getCamera()).getId()
                + ", video orientation " + capture.getVideoOrientation() + ", preview texture " + capture.mTextureId);
        for (int i = 0; i < 3; i++) {
            HostCameras.deliverCamera2Frame(session.reader);
        }
        print("the camera draws 3 frames into the image reader's Surface", "images the listener took "
                + capture.mFrameCount);
        // The session abort is arranged before stop(), which then tears the session down.
        HostCameras.letSessionAbort(capture);
        capture.stop();
        print("stop()", "getCamera() " + capture.getCamera() + ", handler thread " + handlerThread.getName()
                + " alive " + handlerThread.isAlive());
        capture.uninit();
        print("uninit()", "preview SurfaceTexture " + capture.mSurfaceTexture);
        WseCamera2Capture.setMinorCapture(null);
    }

    /** Decodes one frame (a P slice, flag 0) and lets the decoder and render thread handle it. */
    private static void decodeOne(AvcDecoder decoder, long timestamp) throws Exception {
        // 0x41 is an H.264 NAL header with nal_ref_idc 2 and type 1, a non-IDR slice. Flag 0 marks
        // a frame that is not a key frame.
        byte[] frame = HostVideo.nal(0x41, new byte[200]);
        decoder.decodeFrame(frame, frame.length, timestamp, 0);
        HostVideo.runDecoders(2);
    }

    /** H.264 hardware decode (job 19): the engine creates, configures and feeds a decoder. */
    private static void decode() throws Exception {
        AvcDecoder decoder = new AvcDecoder(0x19);
        print("new AvcDecoder(0x19).init()", decoder.init());
        print("tryConfig(texture mode, 640x360, SPS and PPS of 640x360)", decoder.tryConfig(null, 640, 360,
                HostVideo.sps(640, 360), HostVideo.pps()) + ", host decoder configured: " + HostVideo.decoder.configured);
        print("start()", decoder.start());
        Map<Integer, Integer> results = new TreeMap<>();
        for (int frame = 0; frame < 100; frame++) {
            byte[] data = frame == 0 ? HostVideo.keyFrame(640, 360) : HostVideo.nal(0x41, new byte[200 + frame]);
            // Counts how many frames gave each decodeFrame result, sorted by result. Frames are 40
            // ms apart, so frame 99 is at 3960 ms.
            results.merge(decoder.decodeFrame(data, data.length, frame * 40L, frame == 0 ? 2 : 0), 1, Integer::sum);
            // True after frames 9, 19 … 99, so the decoder runs after every tenth frame, with 15
            // passes each time.
            if (frame % 10 == 9) {
                HostVideo.runDecoders(15);
            }
        }
        print("decodeFrame(...) x 100, 40 ms apart, a key frame (flag 2) first", "results " + results
                + " (result=frames)");
        print("flush()", decoder.flush());
        print("stop()", decoder.stop());
        decoder.uninit();
        print("uninit()", "codec released");
    }

    /**
     * The engine feeds frames from..to-1, 40 ms apart, the first a key frame and frame oversizeAt too
     * big for the host codec's 256 KiB input buffers; the decoder runs after every 10th.
     */
    private static Map<Integer, Integer> feed(AvcDecoder decoder, int from, int to, int oversizeAt) throws Exception {
        Map<Integer, Integer> results = new TreeMap<>();
        for (int frame = from; frame < to; frame++) {
            // The first frame of every feed is a key frame, so a feed that starts mid-stream (from
            // 41) can be decoded from its start.
            byte[] data = frame == from ? HostVideo.keyFrame(640, 360)
                    : HostVideo.nal(0x41, new byte[frame == oversizeAt ? 300000 : 200 + frame]);
            results.merge(decoder.decodeFrame(data, data.length, frame * 40L, frame == from ? 2 : 0), 1, Integer::sum);
            if (frame % 10 == 9) {
                HostVideo.runDecoders(15);
            }
        }
        // Drains the frames after the last multiple of ten: in feed(41, 101), frame 100 is decoded
        // only here.
        HostVideo.runDecoders(15);
        return results;
    }

    private static String lastLog(String tag, String start) {
        String last = "none";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps the last matching message, or "none" if the tag logged none.
            last = item.msg.startsWith(start) ? item.msg : last;
        }
        return last;
    }

    private static AvcDecoder startedDecoder(long handle) {
        AvcDecoder decoder = new AvcDecoder(handle);
        decoder.init();
        decoder.tryConfig(null, 640, 360, HostVideo.sps(640, 360), HostVideo.pps());
        decoder.start();
        return decoder;
    }

    /**
     * H.264 decode (job 19) with an oversize frame in the middle of the stream: the decoder drops it
     * and goes on. Its buffer goes back to the codec empty, and Robolectric's codec answers every
     * buffer, so the engine hears of 100 outputs for the 100 frames, the last at 3960 ms.
     */
    private static void decodeOversize() throws Exception {
        AvcDecoder decoder = startedDecoder(0x1a);
        print("new AvcDecoder(0x1a), init(), tryConfig(640x360), start(); decodeFrame(...) x 100, frame 50 of "
                + "300005 bytes", "results " + feed(decoder, 0, 100, 50) + ", the decoder logged \""
                + lastLog("AvcDec", "decodeOne, input size") + "\"");
        decoder.uninit();
    }

    /**
     * H.264 decode (job 19) after a relive: the host codec fails on a frame, so the decoder goes to
     * DecoderHospital, which revives it (uninit, then init). The engine finds it loaded but not
     * started, configures and starts it again, and the stream goes on.
     */
    private static void decodeAfterRelive() throws Exception {
        AvcDecoder decoder = startedDecoder(0x1b);
        print("new AvcDecoder(0x1b), init(), tryConfig(640x360), start(); decodeFrame(...) x 40",
                "results " + feed(decoder, 0, 40, -1));
        DecoderHospital hospital = DecoderHospital.instance();
        // Set before the frame is fed, so the host codec fails on exactly this frame.
        HostVideo.decoder.failNext = true;
        byte[] frame = HostVideo.nal(0x41, new byte[240]);
        // 40 * 40 ms carries on the spacing right after frames 0 to 39.
        decoder.decodeFrame(frame, frame.length, 40 * 40L, 0);
        HostVideo.runDecoders(1);
        // Gives the hospital up to 5000 ms to finish the revive before its logs are read.
        hospital.join(5000);
        print("the host codec fails on frame 40 (IllegalStateException)", "hospital: "
                + lastLog("DecoderHospital", "handleMessage") + ", decoder: " + lastLog("AvcDec", "onDiseaseRecover"));
        // After the revive the decoder is loaded but not started, so this frame is refused until
        // tryConfig and start run again.
        print("decodeFrame(frame 41)", decoder.decodeFrame(frame, frame.length, 41 * 40L, 0) + " (not started)");
        print("tryConfig(640x360), start()", decoder.tryConfig(null, 640, 360, HostVideo.sps(640, 360), HostVideo.pps())
                + ", " + decoder.start() + ", host decoder configured: " + HostVideo.decoder.configured);
        print("decodeFrame(frames 41 to 100), a key frame first", "results " + feed(decoder, 41, 101, -1));
        decoder.uninit();
    }

    /**
     * Rendering (job 20): a decoded render on a shown view, created and destroyed through the
     * render thread; its rotation from the timestamps' low bits, a snapshot, and each effect drawn.
     */
    private static void decodedRender(Context context) throws Exception {
        HostVideo.ShownView view = new HostVideo.ShownView(context, 640, 360);
        AvcDecoder decoder = new AvcDecoder(0x20);
        decoder.init();
        decoder.tryConfig(null, 640, 360, HostVideo.sps(640, 360), HostVideo.pps());
        decoder.start();
        decoder.assignSurfaceView(view, 0x2001);
        HostVideo.runRenderThread();
        GLRenderEntity render = decoder.GetGLRenderEntity();
        print("assignSurfaceView(640x360 WseSurfaceView, native render 0x2001)", "decoded render "
                + (render != null ? "created" : "missing") + ", " + view.renderer);

        byte[] key = HostVideo.keyFrame(640, 360);
        // 1000 and the later timestamps are multiples of 8, so their low bits are zero. Or-ing in
        // 1 sets only the rotation, and 1000 | 1 is 1001.
        decoder.decodeFrame(key, key.length, 1000 | 1, 2);
        HostVideo.runDecoders(2);
        print("decodeFrame(key frame, timestamp 1000 | 1: 90 degrees)", "drawn, " + view.renderer);

        CompletableFuture<Bitmap> saved = new CompletableFuture<>();
        // The callback is registered before the next frame, which is the one it saves. get waits
        // up to 5 s for it.
        print("render.saveFrame(FrameSaved)", render.saveFrame(saved::complete));
        decodeOne(decoder, 1040 | 1);
        Bitmap snapshot = saved.get(5, TimeUnit.SECONDS);
        print("next frame drawn -> FrameSaved.Done", snapshot.getWidth() + "x" + snapshot.getHeight() + " bitmap");

        int[][] effects = {{GLRenderEntity.RENDER_EFFECT_CIRCULAR, 0}, {GLRenderEntity.RENDER_EFFECT_BLUR, 0},
                {GLRenderEntity.RENDER_EFFECT_ELLIPSE, 0}, {GLRenderEntity.RENDER_EFFECT_ROUNDRECT, 10}};
        String[] names = {"circle", "blur", "pill", "round-rect"};
        long timestamp = 1080;
        for (int i = 0; i < effects.length; i++) {
            render.setRenderEffect(effects[i][0], effects[i][1]);
            // The increment happens before the call, so the effect frames carry 1120, 1160, 1200
            // and 1240. None has a low bit set, so none is rotated.
            decodeOne(decoder, timestamp += 40);
            print("render.setRenderEffect(" + names[i] + " 0x" + Integer.toHexString(effects[i][0]) + ", "
                    + effects[i][1] + "), next frame", view.renderer);
        }

        decoder.uninit();
        print("uninit()", "decoded render " + (decoder.GetGLRenderEntity() == null ? "destroyed" : "kept"));
        view.hide();
    }

    /**
     * Frames the engine holds, gapMs apart, drawn by the render thread into the preview and the
     * encode renders; returns how long they took.
     */
    private static String engineFrames(int count, long gapMs) throws Exception {
        // Monotonic milliseconds from the library, so the elapsed time includes the sleeps and
        // render passes.
        long start = LeJNI.nativeTime();
        for (int i = 0; i < count; i++) {
            Thread.sleep(gapMs);
            RenderThread.renderThreadUpdateFrame(0x22, 960, 540);
            HostVideo.runRenderThread();
        }
        return (LeJNI.nativeTime() - start) + " ms";
    }

    /** The frames the host encoder coded for a layer since the last call. */
    private static String coded(int width, int height) {
        // Reports only frames coded since the previous call for that layer, so each call consumes
        // its frames.
        List<String> frames = HostVideo.encoder.coded(width, height);
        return width + "x" + height + " " + frames.size() + " (" + Collections.frequency(frames, "IDR") + " IDR)";
    }

    /** Surface encoding (job 21): two layers, frames, a forced key frame and a bitrate change. */
    private static void encode() throws Exception {
        RenderThread.renderThreadSetProcessHandle(0x30);
        RenderThread.renderThreadSetNativeDataSink(0x21);
        // The layer list is replaced whole on each call. The empty array used at teardown removes
        // every layer.
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {
                HostVideo.layer(960, 540, 30, 480000),
                HostVideo.layer(320, 180, 15, 100000)});
        HostVideo.runRenderThread();
        print("renderThreadSetEncodeParam(960x540 30 fps 480000 bps, 320x180 15 fps 100000 bps)",
                "host encoders configured " + HostVideo.encoder.taken());
        print("renderThreadUpdateFrame(0x22, 960x540) x 60, 10 ms apart", "in " + engineFrames(60, 10)
                + " the encode renders drew and the host encoders coded " + coded(640, 360) + ", " + coded(320, 180));

        RenderThread.renderThreadEncodeForceKeyFrame(0, 640 << 16 | 360);
        engineFrames(1, 40);
        print("renderThreadEncodeForceKeyFrame(0, 640x360), next frame", "coded " + coded(640, 360));
        // Sent 40 ms after the first request, which is inside the 500 ms hold.
        RenderThread.renderThreadEncodeForceKeyFrame(0, 640 << 16 | 360);
        engineFrames(1, 40);
        print("the same again within 500 ms, next frame", "coded " + coded(640, 360)
                + " (held back until 500 ms have passed)");

        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[] {
                HostVideo.layer(960, 540, 30, 1300000),
                HostVideo.layer(320, 180, 15, 200000)});
        HostVideo.runRenderThread();
        print("renderThreadSetEncodeParam(960x540 1300000 bps, 320x180 200000 bps)",
                "host encoders configured " + HostVideo.encoder.taken());
        print("renderThreadUpdateFrame(0x22, 960x540) x 30, 40 ms apart", "in " + engineFrames(30, 40)
                + " the host encoders coded " + coded(640, 360) + ", " + coded(320, 180));
    }

    /**
     * Rendering (job 20): the preview's rotation, mirror and CVO, seen in the encoded layers; the
     * engine's frame (the last one captured) drawn into the preview and encode renders.
     */
    private static void preview() throws Exception {
        Surface surface = new Surface(new SurfaceTexture(0));
        RenderThread.renderThreadSurfaceInit(surface, null);
        RenderThread.renderThreadSurfaceChanged(surface, 640, 360);
        HostVideo.runRenderThread();
        print("renderThreadSurfaceInit(preview Surface), renderThreadSurfaceChanged(640x360)", "preview render "
                + (RenderThread.getInstance().getKernel().getRender() != null ? "created" : "missing"));

        RenderThread.renderThreadSetRotation(90);
        HostVideo.runRenderThread();
        print("renderThreadSetRotation(90), CVO off", "host encoders configured " + HostVideo.encoder.taken());
        engineFrames(3, 40);

        RenderThread.renderThreadEnableHorizontalMirror(true);
        HostVideo.runRenderThread();
        // Reads the newest Sprite2d message; this throws if that tag has logged nothing.
        print("renderThreadEnableHorizontalMirror(true)", ShadowLog.getLogsForTag("Sprite2d").get(
                ShadowLog.getLogsForTag("Sprite2d").size() - 1).msg + " on the preview");

        RenderThread.renderThreadEnableCVO(true);
        RenderThread.renderThreadSetRotation(90);
        HostVideo.runRenderThread();
        print("renderThreadEnableCVO(true), renderThreadSetRotation(90)", "host encoders configured "
                + HostVideo.encoder.taken() + ", the rotation now goes in the timestamps' low bits");
        engineFrames(3, 40);

        // The engine's frame for the renders is the last frame captured, here a 640x480 NV21 one.
        WseCameraCapture capture = new WseCameraCapture(HostCameras.BACK);
        capture.init();
        capture.setFormat(ImageFormat.NV21, 640, 480, 30);
        capture.setHandle(0x6a3);
        capture.start();
        deliverPreviewFrame(capture, 2);
        // The capture is released before the update, since the engine's frame is the last one
        // captured, not a live one.
        capture.uninit();
        String update = HostVideo.engineLines(() -> {
            RenderThread.renderThreadUpdateFrame(0x23, 640, 480);
            HostVideo.runRenderThread();
            return null;
        });
        print("renderThreadUpdateFrame(0x23, 640x480): the preview and encode renders draw what UpdateTexture gave",
                update.trim().replace("[engine stand-in] ", "").replace("\n", "; "));

        // CVO and rotation are reset before the layers and the preview are dropped, so later steps
        // start without them.
        RenderThread.renderThreadEnableCVO(false);
        RenderThread.renderThreadSetRotation(0);
        RenderThread.renderThreadSetEncodeParam(new SvcEncodeSpacialParam[0]);
        RenderThread.renderThreadSurfaceDestroyed(surface);
        surface.release();
        print("renderThreadSetEncodeParam(no layers), renderThreadSurfaceDestroyed(preview)", "preview render "
                + (RenderThread.getInstance().getKernel().getRender() == null ? "destroyed" : "kept"));
    }

    /** GL window server (job 22): the engine draws into an app's view through the LeJNI proxies. */
    private static void windowServer(Context context) {
        HostVideo.ShownView view = new HostVideo.ShownView(context, 640, 360);
        print("LeJNI.attachSurfaceViewProxy(640x360 WseSurfaceView, client 0x2201)",
                LeJNI.attachSurfaceViewProxy(view, 0x2201) + ", " + view.renderer);
        List<Integer> draws = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            draws.add(LeJNI.drawProxy(0x2201));
        }
        // The three draws are queued first; the GL thread is woken once to handle them.
        GLWindowsServer.instance().notifyGLThread();
        print("LeJNI.drawProxy(0x2201) x 3", draws + ", " + view.renderer);
        view.holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        print("the view's surface changes to 1280x720", view.renderer);
        print("LeJNI.deattachSurfaceViewProxy(view, 0x2201, false)", LeJNI.deattachSurfaceViewProxy(view, 0x2201, false));
        // Shows what drawProxy returns for a client that is no longer attached.
        print("LeJNI.drawProxy(0x2201) once detached", LeJNI.drawProxy(0x2201));
        view.hide();
    }
}
