package com.daltadex.wseclient;

import android.content.Context;

import com.daltadex.wme.MediaSessionAPI;
import com.daltadex.wseclient.grafika.RenderThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    }
}
