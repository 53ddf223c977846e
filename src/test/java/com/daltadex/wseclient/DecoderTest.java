package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    /**
     * 0x41 heads a non-IDR slice and 0x65 an IDR slice.
     */
    private static final byte[] P = HostVideo.nal(0x41, new byte[16]);
    private static final byte[] IDR = HostVideo.nal(0x65, new byte[16]);

    @Before
    public void hostCodecs() {
        HostVideo.setUp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void decodedFramesReachTheEngineWithTheCodedSize() throws Exception {
        // The engine lines name the handle in decimal: 0x1901 is 6401.
        AvcDecoder decoder = new AvcDecoder(0x1901);
        assertEquals(0, decoder.init());
        assertEquals(0, decoder.tryConfig(null, 320, 180, HostVideo.sps(320, 180), HostVideo.pps()));
        assertEquals(0, decoder.start());
        byte[] key = HostVideo.keyFrame(320, 180);

        String engine = HostVideo.engineLines(() -> {
            // decodeFrame only queues the frame; decoding happens in runDecoders.
            assertEquals(0, decoder.decodeFrame(key, key.length, 80, 2));
            assertEquals(0, decoder.decodeFrame(P, P.length, 120, 0));
            HostVideo.runDecoders(5);
            return null;
        });

        // The host decoder gives whole macroblocks (320x192) with the picture as a crop.
        assertTrue(engine, engine.contains("decoder 6401: decoded frame 1, 320x192 at 80 ms"));
        assertEquals(0, decoder.flush());
        assertEquals(0, decoder.stop());
        decoder.uninit();
    }

    /** A started 320x180 decoder in texture mode. */
    private static AvcDecoder started(long handle) {
        AvcDecoder decoder = new AvcDecoder(handle);
        decoder.init();
        decoder.tryConfig(null, 320, 180, HostVideo.sps(320, 180), HostVideo.pps());
        decoder.start();
        return decoder;
    }

    @Test
    public void anOversizeFrameIsDroppedAndTheFramesAfterItDecode() throws Exception {
        AvcDecoder decoder = started(0x1903);
        // Larger than the host codec's 256 KiB input buffers.
        byte[] oversize = HostVideo.nal(0x41, new byte[256 * 1024]);

        String engine = HostVideo.engineLines(() -> {
            for (int frame = 0; frame < 100; frame++) {
                byte[] data = frame == 0 ? HostVideo.keyFrame(320, 180) : frame == 50 ? oversize : P;
                // Frames are 40 ms apart, so the 100th, frame 99, is at 99 * 40 = 3960 ms.
                decoder.decodeFrame(data, data.length, frame * 40L, frame == 0 ? 2 : 0);
                if (frame % 10 == 9) {
                    HostVideo.runDecoders(15);
                }
            }
            return null;
        });

        // The dropped frame's buffer goes back to the codec empty, and Robolectric's codec answers
        // every buffer; the 100th output is the last frame's.
        assertTrue(engine, engine.contains("decoder 6403: decoded frame 100, 320x192 at 3960 ms"));
        decoder.uninit();
    }

    @Test
    public void aDecoderRevivedAfterItsCodecFailedDecodesAgain() throws Exception {
        AvcDecoder decoder = started(0x1904);
        byte[] key = HostVideo.keyFrame(320, 180);
        DecoderHospital hospital = DecoderHospital.instance();
        HostVideo.decoder.failNext = true;
        decoder.decodeFrame(key, key.length, 0, 2);
        HostVideo.runDecoders(1);
        // The hospital revives the decoder (uninit, init), then its thread ends.
        hospital.join(5000);
        // The revived decoder is not configured yet, so a frame gets 1 instead of being decoded.
        assertEquals(1, decoder.decodeFrame(key, key.length, 40, 2));

        String engine = HostVideo.engineLines(() -> {
            // Revival only runs uninit and init, so the decoder has to be configured and started
            // again.
            decoder.tryConfig(null, 320, 180, HostVideo.sps(320, 180), HostVideo.pps());
            decoder.start();
            assertEquals(0, decoder.decodeFrame(key, key.length, 80, 2));
            HostVideo.runDecoders(5);
            return null;
        });

        assertTrue(engine, engine.contains("decoder 6404: decoded frame 1, 320x192 at 80 ms"));
        decoder.uninit();
    }

    @Test
    public void thePoolShrinksToItsLastKeyFrameFreezesUntilTheNextOneAndTakesFramesAfterFlushes() {
        // Capacity 3 makes the pool full after three queued frames.
        AvcDecoderSmartPool pool = new AvcDecoderSmartPool(new AvcDecoder(0x1902));
        pool.setCapacity(3);
        assertEquals(0, pool.queueEnd(P, P.length, 0, 0));
        assertEquals(0, pool.queueEnd(IDR, IDR.length, 40, 2));
        assertEquals(0, pool.queueEnd(P, P.length, 80, 0));
        // Full: the frame before the key frame makes room.
        assertEquals(0, pool.queueEnd(P, P.length, 120, 0));
        // Full again with nothing before the key frame: input freezes, dropping this frame and the
        // next until a key frame comes.
        assertEquals(-5, pool.queueEnd(P, P.length, 160, 0));
        // -5 is returned on the frame that freezes input, -7 on frames dropped while frozen.
        assertEquals(-7, pool.queueEnd(P, P.length, 200, 0));
        // A key frame ends the freeze and is queued.
        assertEquals(0, pool.queueEnd(IDR, IDR.length, 240, 2));
        assertEquals(0, pool.queueEnd(P, P.length, 280, 0));
        // Each flush drops a 1 MiB frame; twenty of them are twice the pool's 10 MiB memory guard.
        byte[] large = HostVideo.nal(0x41, new byte[1024 * 1024]);
        for (int flush = 0; flush < 20; flush++) {
            pool.flush();
            // Each frame is queued into a pool just flushed, so none is refused even though twenty
            // add up to 20 MiB.
            assertEquals(0, pool.queueEnd(large, large.length, 320 + flush * 40L, 0));
        }
        pool.release();
    }

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void theTenMinuteDumpKeepsItsFirstSegmentWholeAfterTheNextStarts() throws Exception {
        // The dumper writes under external storage, sent here to a temporary folder.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        SmartAVCDumper dumper = new SmartAVCDumper("dec");
        assertEquals(0, dumper.init(SmartAVCDumper.POLICY_LAST_TEN_MINUTES));
        assertEquals(0, dumper.openFile());
        byte[] key = HostVideo.keyFrame(320, 180);
        // The stream starts at timestamp 0; the next segment starts ten minutes on, and a second
        // later on the wall clock that names the files.
        assertEquals(0, dumper.writeFile(key, key.length, 0, 2));
        assertEquals(0, dumper.writeFile(P, P.length, 40, 0));
        Thread.sleep(1000);
        // 600040 ms is ten minutes past the frame at 40.
        assertEquals(0, dumper.writeFile(IDR, IDR.length, 600040, 2));
        dumper.release();

        File[] segments = new File(storage.getRoot(), "mediacodec").listFiles();
        // listFiles returns no set order; sorting the names puts the earlier segment first.
        Arrays.sort(segments);
        assertEquals(2, segments.length);
        // The first segment keeps both of its frames after the second one starts.
        assertEquals(key.length + P.length, segments[0].length());
        assertEquals(IDR.length, segments[1].length());
    }
}
