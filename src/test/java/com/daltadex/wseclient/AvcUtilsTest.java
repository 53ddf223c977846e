/*
 * Checks the Annex B stream helpers. goToPrefix moves a buffer past the next start code and
 * returns that code's length, and getNalType reads the unit type from the byte that follows it.
 */
package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AvcUtilsTest {
    /**
     * Packs ints into a flipped ByteBuffer, keeping only the low byte of each, so values such as
     * 0xff fit.
     */
    private static ByteBuffer bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length);
        for (int v : values) {
            buffer.put((byte) v);
        }
        buffer.flip();
        return buffer;
    }

    @Test
    public void walksStartCodesAndNalTypesAsTheEncoderAndDecoderPoolDo() {
        // SPS behind a 4-byte start code, PPS behind a 4-byte one after a byte >= 0x80, an IDR
        // slice behind a 3-byte one, then a tail with no start code.
        ByteBuffer stream = bytes(0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x1f, 0x80,
                0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80,
                0, 0, 1, 0x65, 0x88, 0x84,
                0xff, 0, 0, 2);

        // goToPrefix returns 4 and leaves position 4, just past 00 00 00 01, where the SPS header
        // byte sits.
        assertEquals(4, AvcUtils.goToPrefix(stream));
        assertEquals(4, stream.position());
        assertEquals(AvcUtils.NAL_TYPE_SPS, AvcUtils.getNalType(stream));
        assertEquals(4, AvcUtils.goToPrefix(stream));
        assertEquals(AvcUtils.NAL_TYPE_PPS, AvcUtils.getNalType(stream));
        // The 3-byte code ends at index 20: the SPS unit takes 9 bytes and the PPS unit 8, which
        // makes 17, and 17 + 3 = 20.
        assertEquals(3, AvcUtils.goToPrefix(stream));
        assertEquals(20, stream.position());
        assertEquals(AvcUtils.NAL_TYPE_CODED_SLICE_IDR, AvcUtils.getNalType(stream));
        // The tail ends in 00 00 02, which is not a start code, so goToPrefix returns 0 and
        // consumes the rest of the buffer.
        assertEquals(0, AvcUtils.goToPrefix(stream));
        assertFalse(stream.hasRemaining());
    }
}
