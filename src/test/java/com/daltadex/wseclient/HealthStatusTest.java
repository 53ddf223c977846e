/*
 * Checks that encoder health, fed into the StatusController singleton frame by frame, reaches the
 * engine's LeJNI queries once a health period has run. Rates such as fps and bps are worked out
 * over the period just run, while resolution and frame count keep their latest value or running
 * total across periods.
 */
package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthStatusTest {
    private final StatusController status = StatusController.instance();

    /**
     * Each frame adds 1 to the frame rate and frame count and its byte size to the bitrate, so a
     * period's rates come from these sums divided by the period length.
     */
    private void encodeFrames(int frames, int bytes) {
        for (int i = 0; i < frames; i++) {
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE, 1);
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE, bytes);
            status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT, 1);
        }
    }

    @Before
    public void startFromNothing() throws InterruptedException {
        LibraryThreads.runningLooper(status);
        status.stopAllPeriod();
        status.pausePeriod(false);
        // The controller is one shared instance, so each key from 141 to 146 is reset before every
        // test, keeping earlier tests' values out of the sums asserted.
        for (int key = 141; key <= 146; key++) {
            status.resetHealthStatus(key);
        }
    }

    @Test
    public void theEngineReadsTheEncoderHealthThroughLeJNI() throws InterruptedException {
        encodeFrames(150, 2500);
        status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST, 2);
        status.updateIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE, 1);
        // Width goes in the upper 16 bits and height in the lower: 640 << 16 | 360 is 0x02800168.
        status.update_2x16bit_HealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION, 640 << 16 | 360);
        LibraryThreads.runHealthPeriod();

        // Over the 5 s period, 150 frames give 150 / 5 = 30 fps, and 150 × 2500 bytes × 8 / 5 give
        // 600000 bps.
        assertEquals(30, LeJNI.statuscontroller_healthstatus_queryencodefps());
        assertEquals(600000, LeJNI.statuscontroller_healthstatus_queryencodebps());
        assertEquals(0x02800168, LeJNI.statuscontroller_healthstatus_queryencoderesolution());
        assertEquals(150, LeJNI.statuscontroller_healthstatus_queryencodeframecount());
        assertEquals(2, LeJNI.statuscontroller_healthstatus_queryencodekeyframerequest());
        assertEquals(1, LeJNI.statuscontroller_healthstatus_queryencodekeyframegenerate());
    }

    @Test
    public void ratesCoverOnePeriodWhileSizesAndTotalsStay() throws InterruptedException {
        status.update_2x16bit_HealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION, 1920 << 16 | 1080);
        encodeFrames(100, 1000);
        LibraryThreads.runHealthPeriod();
        encodeFrames(12, 1000);
        LibraryThreads.runHealthPeriod();

        // 12 frames over the 5 s period, in whole frames per second.
        assertEquals(2, LeJNI.statuscontroller_healthstatus_queryencodefps());
        // Only the second period counts here: 12 × 1000 × 8 / 5 = 19200 bps, and the first
        // period's 100 frames are left out.
        assertEquals(12 * 1000 * 8 / 5, LeJNI.statuscontroller_healthstatus_queryencodebps());
        // The frame count is a running total across both periods: 100 + 12 = 112.
        assertEquals(112, LeJNI.statuscontroller_healthstatus_queryencodeframecount());
        // The resolution set before the first period is still reported: 1920 << 16 | 1080.
        assertEquals(0x07800438, LeJNI.statuscontroller_healthstatus_queryencoderesolution());
    }
}
