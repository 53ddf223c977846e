/*
 * Checks the config views that a MediaConnection hands out per section: audio, video and share
 * sections are fetched by index, and there is one global section. Values written through setters
 * are read back, and one connection's values never show on another. It also covers the defaults
 * read on a fresh connection and after destroy, and the lookups that turn codes and strings into
 * enum values. The @Before step loads the engine before each test creates its connections.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaConfigTest {
    @Before
    public void init() {
        // Loads the engine API before each test, so every connection below is created on a loaded
        // engine.
        MediaSessionAPI.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void settingsAreKeptPerConnectionAndReadBack() {
        MediaConnection conn = new MediaConnection();
        MediaConnection other = new MediaConnection();
        // The argument picks a media line: these tests use 0 for audio, 1 for video and 2 for
        // share.
        MediaConfig.AudioConfig audio = conn.GetAudioConfig(0);
        audio.SetPreferedCodec(MediaConfig.WmeCodecType.WmeCodecType_G722);
        audio.SetMaxBandwidth(32000);
        audio.EnableVAD(true);
        MediaConfig.VideoConfig video = conn.GetVideoConfig(1);
        video.SetMaxPacketSize(1200);
        video.SetPacketizationMode(MediaConfig.WmePacketizationMode.WmePacketizationMode_1);
        MediaConfig.GlobalConfig global = conn.GetGlobalConfig();
        global.SetQoSMaxLossRatio(0.25f);
        global.EnableDSCP(false);

        assertEquals(MediaConfig.WmeCodecType.WmeCodecType_G722, audio.GetPreferedCodec());
        assertEquals(32000, audio.GetMaxBandwidth());
        assertTrue(audio.IsVADEnabled());
        assertEquals(1200, video.GetMaxPacketSize());
        assertEquals(MediaConfig.WmePacketizationMode.WmePacketizationMode_1, video.GetPacketizationMode());
        // A delta of 0 demands an exact match, which holds because 0.25 is exactly representable
        // as a float.
        assertEquals(0.25f, global.GetQoSMaxLossRatio(), 0);
        assertFalse(global.IsDSCPEnable());
        // The second connection keeps its own values: its audio bandwidth stays 0 and DSCP stays
        // enabled, which is the default that conn turned off.
        assertEquals(0, other.GetAudioConfig(0).GetMaxBandwidth());
        assertTrue(other.GetGlobalConfig().IsDSCPEnable());
        conn.destroy();
        other.destroy();
    }

    @Test
    public void valuesReadBackWhereTheirSettersWriteThemAndAFreshConnectionReadsDefaults() {
        MediaConnection conn = new MediaConnection();
        MediaConfig.AudioConfig audio = conn.GetAudioConfig(0);
        // Before any setter runs, the codec reads Unknown, FEC reads off and the share capture fps
        // reads 0.
        assertEquals(MediaConfig.WmeCodecType.Unknown, audio.GetPreferedCodec());
        assertFalse(audio.IsFecEnabled());
        assertEquals(0, conn.GetShareConfig(2).GetScreenMaxCaptureFps());
        audio.EnableFec(true);
        audio.SetMaxFecOverhead(20);
        // EC type and playback stream mode are plain ints and read back as set.
        audio.SetECType(4);
        audio.SetPlaybackStreamMode(3);
        // Feature toggles are stored as a raw JSON string and come back character for character.
        conn.GetGlobalConfig().SetFeatureToggles("{\"lowLatency\":true}");
        assertTrue(audio.IsFecEnabled());
        assertEquals(4, audio.GetECType());
        assertEquals(3, audio.GetPlaybackStreamMode());
        assertEquals("{\"lowLatency\":true}", conn.GetGlobalConfig().GetFeatureToggles());
        conn.destroy();
    }

    @Test
    public void gettersReadTheirDefaultsWhenTheSectionIsMissing() {
        MediaConnection conn = new MediaConnection();
        MediaConfig.AudioConfig audio = conn.GetAudioConfig(0);
        MediaConfig.ShareConfig share = conn.GetShareConfig(2);
        // The connection is destroyed before any read, so each getter falls back to its default:
        // Unknown for codecs, 0 for numbers and false for flags.
        conn.destroy();
        assertEquals(MediaConfig.WmeCodecType.Unknown, audio.GetPreferedCodec());
        assertEquals(MediaConfig.WmeCodecType.Unknown, audio.GetSelectedCodec());
        assertFalse(audio.IsFecEnabled());
        assertFalse(audio.IsRecordLossDataEnabled());
        assertEquals(0, share.GetScreenMaxCaptureFps());
        assertEquals(0, share.GetScreenCaptureDownSampleMaxHeight());
        assertEquals(0, share.GetScreenCodecMode());
        assertFalse(share.IsEnableCaptureVideoContent());
        assertFalse(share.IsEnableCaptureVideoContentWithAudio());
        assertFalse(share.IsSharingOverVideoPipeline());
    }

    @Test
    public void codecsTravelByNameAndEnumsByValue() {
        MediaConnection conn = new MediaConnection();
        MediaConfig.AudioConfig audio = conn.GetAudioConfig(0);
        // The ICE policy enum round-trips, which follows the test's note that enums travel by
        // value.
        audio.SetIcePolicy(MediaConfig.WmeConnectionPolicy.UDPFallToTCP);
        assertEquals(MediaConfig.WmeConnectionPolicy.UDPFallToTCP, audio.GetIcePolicy());
        assertEquals(MediaConfig.WmeCodecType.Unknown, audio.GetSelectedCodec());
        audio.SetSelectedCodec(MediaConfig.WmeCodecType.WmeCodecType_ILBC);
        // After ILBC is set, the selected codec reads back as WmeCodecType_Unknown, which is a
        // different constant from the Unknown default read just above.
        assertEquals(MediaConfig.WmeCodecType.WmeCodecType_Unknown, audio.GetSelectedCodec());

        MediaConfig.VideoConfig video = conn.GetVideoConfig(1);
        MediaConfig.WmeVideoCodecCapability svc = new MediaConfig.WmeVideoCodecCapability();
        // Decode parameters are kept per codec type. SVC reads back the profile level ID it was
        // given, and AVC, never set, yields null.
        svc.uProfileLevelID = 0x640028;
        svc.max_fps = 15;
        video.SetDecodeParams(MediaConfig.WmeCodecType.WmeCodecType_SVC, svc);
        assertEquals(0x640028, video.GetDecodeParams(MediaConfig.WmeCodecType.WmeCodecType_SVC).uProfileLevelID);
        assertNull(video.GetDecodeParams(MediaConfig.WmeCodecType.WmeCodecType_AVC));
        conn.destroy();

        // Each enum's of method maps an unlisted code to that enum's own fallback: Unknown for
        // codec and connection policy, and NonePolicy for subscribe policy.
        assertEquals(MediaConfig.WmeCodecType.Unknown, MediaConfig.WmeCodecType.of(7));
        assertEquals(MediaConfig.WmeConnectionPolicy.Unknown, MediaConfig.WmeConnectionPolicy.of(9));
        assertEquals(MediaConfig.WmeSubscribePolicy.NonePolicy, MediaConfig.WmeSubscribePolicy.of(8));
        MediaConfig.WmePerformanceDumpType none = MediaConfig.WmePerformanceDumpType.WmePerformanceDumpNone;
        // The string "Memory" converts to the Mem dump type. Converting None to a string and back
        // returns None.
        assertEquals(MediaConfig.WmePerformanceDumpType.WmePerformanceDumpMem,
                MediaConfig.ConvPerformanceDumpType("Memory"));
        assertEquals(none, MediaConfig.ConvPerformanceDumpType(MediaConfig.ConvPerformanceDumpTypeToString(none)));
    }
}
