package com.daltadex.wseclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.daltadex.wme.MediaSessionAPI;
import com.daltadex.wseclient.grafika.RenderThread;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The host's video side under Robolectric: its AVC decoder and encoder (registered through
 * ShadowMediaCodecList and ShadowMediaCodec), a shown view, and waits on the library's threads.
 */
final class HostVideo {
    static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;

    static final HostDecoder decoder = new HostDecoder();
    static final HostEncoder encoder = new HostEncoder();

    /** Loads the engine, starts the render thread and registers the host's AVC codecs. */
    static void setUp(Context context) {
        MediaSessionAPI.init(context);
        // Guarded so that calling setUp again does not start a second render thread.
        if (!RenderThread.renderThreadIsRunning()) {
            RenderThread.renderThreadStart();
        }
        ShadowMediaCodecList.addCodec(codecInfo("host.avc.decoder", false));
        ShadowMediaCodecList.addCodec(codecInfo("host.avc.encoder", true));
        // Sizes are input, then output. The encoder copies input to output, so its output buffer
        // must hold a whole input buffer; the decoder writes nothing to its output buffers.
        ShadowMediaCodec.addDecoder(AVC, new ShadowMediaCodec.CodecConfig(256 * 1024, 1024, decoder));
        ShadowMediaCodec.addEncoder(AVC, new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, encoder));
        // The encoder is one static object for all tests, so what earlier tests left in it is
        // cleared here.
        encoder.configured.clear();
        encoder.coded.clear();
        encoder.held.clear();
        // 0 refuses only a format asking for 0 bps.
        encoder.refusedBitrate = 0;
    }

    private static MediaCodecInfo codecInfo(String name, boolean isEncoder) {
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, AVC);
        caps.setString("feature-bitrate-modes", "VBR,CBR");
        CodecProfileLevel baseline = new CodecProfileLevel();
        baseline.profile = CodecProfileLevel.AVCProfileBaseline;
        baseline.level = CodecProfileLevel.AVCLevel41;
        // The encoder takes Surface input; the decoder advertises flexible YUV output.
        int color = isEncoder ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(isEncoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(caps).setIsEncoder(isEncoder)
                        .setProfileLevels(new CodecProfileLevel[] {baseline})
                        .setColorFormats(new int[] {color}).build())
                .build();
    }

    /**
     * The host's AVC decoder. Its output format gives the coded size in whole macroblocks and the
     * picture as a crop, as hardware decoders do. Each frame it decodes is rendered to its output
     * Surface, whose SurfaceTexture then tells its listener a frame is there.
     */
    static final class HostDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        volatile String configured = "nothing";
        /** Set, the codec fails (IllegalStateException) on the next frame it is given. */
        volatile boolean failNext;
        private volatile SurfaceTexture texture;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            texture = surface == null ? null : shadowOf(surface).getSurfaceTexture();
            // The format must carry both csd-0 and csd-1; a format missing either fails here.
            configured = width + "x" + height + ", csd-0 " + format.getByteBuffer("csd-0").remaining()
                    + " bytes, csd-1 " + format.getByteBuffer("csd-1").remaining() + " bytes, output "
                    + (texture != null ? "a SurfaceTexture" : surface != null ? "a Surface" : "buffers");
            // Rounded up to whole 16-pixel macroblocks with an inclusive crop: 640x360 is reported
            // as 640x368 with crop-right 639 and crop-bottom 359.
            format.setInteger(MediaFormat.KEY_WIDTH, (width + 15) / 16 * 16);
            format.setInteger(MediaFormat.KEY_HEIGHT, (height + 15) / 16 * 16);
            format.setInteger("crop-left", 0);
            format.setInteger("crop-top", 0);
            format.setInteger("crop-right", width - 1);
            format.setInteger("crop-bottom", height - 1);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (failNext) {
                // One-shot: cleared before throwing, so only the next frame fails.
                failNext = false;
                throw new IllegalStateException("host decoder failed");
            }
            if (texture != null) {
                frameAvailable(texture);
            }
        }
    }

    /** A frame is there: the SurfaceTexture tells its listener, through its handler, as its native side does. */
    static void frameAvailable(SurfaceTexture texture) {
        // A private static method reached by reflection, called the way the native side calls it,
        // with the texture behind a WeakReference.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    /**
     * The host's AVC encoder: it keeps the formats it is configured with, and outputs what it is
     * given, the frames its codecs code (see InputSurfaceCodec).
     */
    static final class HostEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        final List<String> configured = Collections.synchronizedList(new ArrayList<>());
        private final Map<String, List<String>> coded = new ConcurrentHashMap<>();
        /** The encoders the host has made and not yet had released (see InputSurfaceCodec). */
        final Set<Object> held = ConcurrentHashMap.newKeySet();
        /** A bitrate the host refuses to configure (IllegalStateException), as a device a format it cannot take. */
        volatile int refusedBitrate;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // Refused before anything is recorded, so a refused format never shows up in taken().
            if (format.getInteger(MediaFormat.KEY_BIT_RATE) == refusedBitrate) {
                throw new IllegalStateException("host encoder refused the format");
            }
            // Each entry reads like "640x360 600000 bps CBR 30 fps"; width, height, bitrate and
            // frame rate must all be in the format.
            configured.add(format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT)
                    + " " + format.getInteger(MediaFormat.KEY_BIT_RATE) + " bps"
                    + (format.containsKey(MediaFormat.KEY_BITRATE_MODE)
                            && format.getInteger(MediaFormat.KEY_BITRATE_MODE) == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR ? " CBR" : "")
                    + " " + format.getInteger(MediaFormat.KEY_FRAME_RATE) + " fps");
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Copies all remaining input; input larger than the output buffer's room overflows
            // with BufferOverflowException.
            out.put(in);
        }

        /** The configurations since the last call. */
        String taken() {
            // Holds the list's own lock, so an entry added between reading and clearing is not
            // lost.
            synchronized (configured) {
                String list = configured.toString();
                configured.clear();
                return list;
            }
        }

        /** The frames (IDR or P) coded at width x height since the last call. */
        List<String> coded(int width, int height) {
            // Removed as read, so the next call returns only frames coded after this one.
            List<String> frames = coded.remove(width + "x" + height);
            return frames != null ? frames : Collections.emptyList();
        }
    }

    /**
     * Keyed by identity; it maps both an encoder's input Surface and each EGL window surface made
     * on it to that codec.
     */
    private static final Map<Object, InputSurfaceCodec> inputs = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * The host encoder's input Surfaces. Robolectric's MediaCodec gives none (createInputSurface
     * returns null); this one gives a Surface over a SurfaceTexture, the kind Robolectric makes, and
     * takes the sync-frame request (setParameters) that Robolectric drops. Like a device's codec,
     * it fails stop() unless running, and the host holds each encoder until it is released.
     * Declared through @Config(shadows = ...), with WindowSurfaces and Presentation.
     */
    @Implements(MediaCodec.class)
    public static class InputSurfaceCodec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;
        private boolean started;
        private boolean syncFrame;
        private boolean running;

        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean isEncoder) {
            super.__constructor__(name, nameIsType, isEncoder);
            if (isEncoder) {
                // Only encoders are held; native_release below lets go of them.
                encoder.held.add(this);
            }
        }

        @Implementation
        protected void native_start() {
            super.native_start();
            running = true;
        }

        @Implementation
        protected void native_stop() {
            // Stopping a codec never started, or stopping it twice, fails, as on a device.
            if (!running) {
                throw new IllegalStateException("host codec stopped while not running");
            }
            running = false;
        }

        @Implementation
        protected void native_release() {
            encoder.held.remove(this);
        }

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            // Kept so an EGL window surface made on this Surface can be traced back to this codec.
            inputs.put(surface, this);
            return surface;
        }

        @Implementation
        protected void setParameters(Bundle params) {
            // Or-ed in, so a request holds until the next coded frame clears it; other parameters
            // are ignored.
            syncFrame |= params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME);
        }

        /**
         * Codes the frame drawn into its input Surface: its first as parameter sets (SPS, PPS of its
         * size) and an IDR, later ones as P slices, or an IDR when a sync frame was asked for. Each
         * slice is the size its configured bitrate and frame rate allow.
         */
        void codeFrame(long ptsUs) {
            MediaFormat format = codec.getInputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // Bytes per frame from the configured rates: 600000 bps at 30 fps gives 600000 / 8 /
            // 30 = 2500 bytes. A frame rate of 0 throws ArithmeticException.
            byte[] slice = new byte[format.getInteger(MediaFormat.KEY_BIT_RATE) / 8 / format.getInteger(MediaFormat.KEY_FRAME_RATE)];
            if (!started) {
                // Parameter sets go out once, ahead of the first frame, flagged as codec config.
                queue(codec, concat(sps(width, height), pps()), ptsUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            boolean idr = !started || syncFrame;
            queue(codec, nal(idr ? 0x65 : 0x41, slice), ptsUs, idr ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            encoder.coded.computeIfAbsent(width + "x" + height, size -> Collections.synchronizedList(new ArrayList<>()))
                    .add(idr ? "IDR" : "P");
            // From here on a frame is a P slice unless a sync frame is asked for again.
            started = true;
            syncFrame = false;
        }
    }

    /** EGL14 as Robolectric shadows it, with each window surface made on an encoder's input Surface kept. */
    @Implements(EGL14.class)
    public static class WindowSurfaces extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, android.opengl.EGLConfig config, Object window,
                int[] attribs, int offset) {
            // Delegates to Robolectric, then carries the codec over so Presentation can find it
            // from the EGL surface.
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            InputSurfaceCodec codec = inputs.get(window);
            if (codec != null) {
                inputs.put(surface, codec);
            }
            return surface;
        }
    }

    /** An encode render presents the frame it draws: the host encoder behind that surface codes it. */
    @Implements(EGLExt.class)
    public static class Presentation {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            InputSurfaceCodec codec = inputs.get(surface);
            // A surface with no codec behind it, such as a shown view's, codes nothing, and the
            // call still succeeds.
            if (codec != null) {
                // Nanoseconds become the buffer's microseconds: 33,333,333 ns gives 33,333 µs.
                codec.codeFrame(nsecs / 1000);
            }
            return true;
        }
    }

    /** The engine's request for one encoded layer. */
    static SvcEncodeSpacialParam layer(int width, int height, int fps, int bitrate) {
        SvcEncodeSpacialParam param = new SvcEncodeSpacialParam();
        param.mWidth = width;
        param.mHeight = height;
        param.mFrameRate = fps;
        param.mBitrate = bitrate;
        param.mProfileLevel = 0x42e01f;
        return param;
    }

    private static void queue(MediaCodec codec, byte[] data, long ptsUs, int flags) {
        // Timeout 0: a free input buffer must be there right away, or the index is negative and
        // getInputBuffer fails.
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, ptsUs, flags);
    }

    // ---- H.264 parameter sets, written bit by bit ----

    private static final class Bits {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int current, count;

        /**
         * Writes the low n bits of value, most significant first; each full byte goes to the
         * stream, and a partial byte waits in current.
         */
        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | (value >> i & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        /** Unsigned Exp-Golomb. */
        Bits ue(int value) {
            // Value 2 gives value + 1 = 3 = 0b11, 2 bits, so one leading 0 and then 11: 011. Value
            // 0 is the single bit 1.
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        /** The RBSP stop bit and alignment. */
        byte[] rbsp() {
            // A stop bit, then zeros up to the byte boundary; if the stop bit completes a byte, no
            // padding follows.
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * The SPS of a baseline, level 3.0 stream of width x height, behind a 4-byte start code: one
     * reference frame, frames only, the picture cropped from whole macroblocks.
     */
    static byte[] sps(int width, int height) {
        // For 640x360 this gives 40x23 macroblocks, 640x368, so crop is set.
        int mbWidth = (width + 15) / 16;
        int mbHeight = (height + 15) / 16;
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        Bits b = new Bits().u(8, 66).u(8, 0xc0).u(8, 30)
                .ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1).u(1, crop ? 1 : 0);
        if (crop) {
            // Offsets are in 2-pixel units (4:2:0, frames only), with left and top kept at 0:
            // 640x360 crops (368 - 360) / 2 = 4 at the bottom.
            b.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
        }
        return nal(0x67, b.u(1, 0).rbsp());
    }

    /** The PPS that goes with it: CAVLC, one slice group, no weighted prediction. */
    static byte[] pps() {
        return nal(0x68, new Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
                .ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0).rbsp());
    }

    /** A key frame as the engine hands it to a decoder: SPS, PPS and an IDR slice. */
    static byte[] keyFrame(int width, int height) {
        return concat(concat(sps(width, height), pps()), nal(0x65, new byte[600]));
    }

    /** A NAL unit of the given header byte behind a 4-byte start code. */
    static byte[] nal(int header, byte[] payload) {
        // A four-byte start code 00 00 00 01, then the header byte, then the payload unchanged.
        return concat(new byte[] {0, 0, 0, 1, (byte) header}, payload);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    // ---- A shown view ----

    /**
     * A WseSurfaceView as a shown window has it, w x h with a Surface on its holder. Robolectric's
     * SurfaceView holder has no Surface (getSurface returns null), so this one gives a Surface over a
     * SurfaceTexture, the kind Robolectric makes. Its renderer, the app's GL drawing over the video,
     * counts the calls it gets.
     */
    static final class ShownView extends WseSurfaceView {
        final Surface surface = new Surface(new SurfaceTexture(0));
        final ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        final CountingRenderer renderer = new CountingRenderer();

        ShownView(Context context, int width, int height) {
            super(context);
            // Lays itself out directly, so getWidth() and getHeight() are the given size without a
            // parent.
            layout(0, 0, width, height);
        }

        @Override
        public SurfaceHolder getHolder() {
            return holder;
        }

        /** The window goes: its Surface is released. */
        void hide() {
            surface.release();
        }

        @Override
        public GLSurfaceView.Renderer getRenderer() {
            return renderer;
        }
    }

    static final class CountingRenderer implements GLSurfaceView.Renderer {
        /**
         * Atomic and volatile: the GL thread calls the renderer while the test thread reads it.
         */
        final AtomicInteger created = new AtomicInteger();
        final AtomicInteger drawn = new AtomicInteger();
        volatile String size = "none";

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            created.incrementAndGet();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            size = width + "x" + height;
        }

        public void onDrawFrame(GL10 gl) {
            drawn.incrementAndGet();
        }

        @Override
        public String toString() {
            return "renderer: created " + created + ", size " + size + ", frames drawn " + drawn;
        }
    }

    // ---- The library's threads ----

    interface Action<T> {
        T run() throws Exception;
    }

    /** Waits until the render thread has handled what was sent to it. */
    static void runRenderThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind everything sent before, so the latch falls only once those have run. There
        // is no timeout: the render thread must be running, which setUp makes sure of.
        RenderThread.threadQueueEvent(done::countDown);
        done.await();
    }

    /**
     * Lets the decoders' codec threads poll their codecs for the given number of 20 ms periods,
     * then delivers the frames their SurfaceTextures announced (on the main looper) and lets the
     * render thread draw them.
     */
    static void runDecoders(int polls) throws Exception {
        for (int i = 0; i < polls; i++) {
            // The virtual clock moves 20 ms each time, so the codec threads' delayed polls become
            // due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Decoder threads that have ended are skipped.
                if (looper.getThread().getName().equals("MediaCodec-Decoder") && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        // Frame-available events go to the main looper; only after it runs does the render thread
        // have frames to draw.
        shadowOf(Looper.getMainLooper()).idle();
        runRenderThread();
    }

    /** What the engine stand-in prints while action runs. */
    static String engineLines(Action<?> action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        // Autoflush, so each println lands in lines at once. Anything any thread prints while
        // action runs is captured, not just the engine's lines.
        System.setOut(new PrintStream(lines, true));
        try {
            action.run();
        } finally {
            // Restored even if action throws; in that case nothing is returned.
            System.setOut(out);
        }
        return lines.toString();
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Only the owner's own class is searched, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
