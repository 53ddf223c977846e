/*
 * Checks how the device manager looks up cameras and audio outputs by kind, and how it opens and
 * closes render devices by unique name. The last test uses a subclass whose listDevices returns a
 * fixed list, which shows which field each lookup matches on. Each test builds its own manager and
 * calls destroy at the end.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    /**
     * Shorthand for the render flow, which every open and close call below uses.
     */
    private static final DeviceManager.FlowType RENDER = DeviceManager.FlowType.Render;

    @Test
    public void listsFindsOpensAndClosesTheEngineDevices() {
        DeviceManager devices = new DeviceManager();
        // The default engine lists two cameras, which are told apart by the extra info "front" and
        // "back".
        assertEquals(2, devices.listCameras().size());
        assertEquals("front", devices.getCamera(DeviceManager.CameraType.Front).sExtraInfo);
        assertEquals("back", devices.getCamera(DeviceManager.CameraType.Back).sExtraInfo);
        assertEquals("EarPiece", devices.getAudioOutDev(DeviceManager.AudioOutType.Earpiece).sDisplayName);
        DeviceManager.MediaDevice speaker = devices.getAudioOutDev(DeviceManager.AudioOutType.Speaker);
        assertEquals(MediaConnection.MediaType.Audio, speaker.mediaType);
        assertEquals(RENDER, speaker.flowType);
        // Zero is the success code, both for enabling multi-device and for opening the speaker
        // with a raw audio format.
        assertEquals(0, devices.setAudioMultiDeviceEnabled(true));
        assertEquals(0, devices.openDevice(RENDER, speaker.sUniqueName, null, new WmeAudioRawFormat()));
        assertEquals(0, devices.closeDevice(RENDER, speaker.sUniqueName, null));
        // An unknown unique name fails with -1, even with null options and a null format.
        assertEquals(-1, devices.openDevice(RENDER, "no-such-device", null, null));
        devices.destroy();
    }

    @Test
    public void aFailedCloseKeepsTheRenderMappedForARetry() {
        DeviceManager devices = new DeviceManager();
        String speaker = devices.getAudioOutDev(DeviceManager.AudioOutType.Speaker).sUniqueName;
        String earpiece = devices.getAudioOutDev(DeviceManager.AudioOutType.Earpiece).sUniqueName;
        devices.openDevice(RENDER, speaker, null, null);
        // The earpiece was never opened, so closing it fails and must leave the speaker's mapping
        // in place. The speaker then closes once with 0, and a second close returns -1 because its
        // mapping is gone.
        assertTrue(WmeError.Failed(devices.closeDevice(RENDER, earpiece, null)));
        assertEquals(0, devices.closeDevice(RENDER, speaker, null));
        assertEquals(-1, devices.closeDevice(RENDER, speaker, null));
        devices.destroy();
    }

    /**
     * Builds a bare device whose unique and display names are both name, so the matching test can
     * vary only the display name and the extra info.
     */
    private static DeviceManager.MediaDevice device(String name, String extra) {
        DeviceManager.MediaDevice dev = new DeviceManager.MediaDevice();
        dev.sUniqueName = name;
        dev.sDisplayName = name;
        dev.sExtraInfo = extra;
        return dev;
    }

    @Test
    public void camerasMatchFrontByExtraInfoAndOutputsByExactDisplayName() {
        // The subclass returns the same three devices for every lookup, whatever type and flow are
        // asked for.
        DeviceManager devices = new DeviceManager() {
            @Override
            public List<MediaDevice> listDevices(MediaConnection.MediaType type, FlowType flow) {
                return Arrays.asList(device("speaker", "usb"), device("FRONT", "FRONT"), device("EarPiece", ""));
            }
        };
        // Back is expected to resolve to "speaker", the first listed device, whose extra info is
        // "usb". Front goes to the device whose extra info is the upper-case "FRONT".
        assertEquals("speaker", devices.getCamera(DeviceManager.CameraType.Back).sUniqueName);
        assertEquals("FRONT", devices.getCamera(DeviceManager.CameraType.Front).sUniqueName);
        // No output matches Speaker, so the lower-case display name "speaker" does not count. The
        // exact name "EarPiece" does match, and Unknown matches nothing.
        assertNull(devices.getAudioOutDev(DeviceManager.AudioOutType.Speaker));
        assertEquals("EarPiece", devices.getAudioOutDev(DeviceManager.AudioOutType.Earpiece).sUniqueName);
        assertNull(devices.getAudioOutDev(DeviceManager.AudioOutType.Unknown));
        devices.destroy();
    }
}
