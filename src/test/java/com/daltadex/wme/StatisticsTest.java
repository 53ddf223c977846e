/*
 * Checks that the statistics and metrics a MediaConnection reports mirror the audio, video and
 * sharing settings made on it, and how they serialize to JSON. Each test first initializes the
 * media session API against the Robolectric application. It then builds a connection, configures
 * it, reads the reports back and destroys it.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Before
    public void init() {
        MediaSessionAPI.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void statisticsAndMetricsComeFromTheConnectionSettings() throws Exception {
        MediaConnection conn = new MediaConnection();
        // The config index is the media id: 0 is used for audio, 1 for video and 2 for sharing,
        // and each report is read back under the same id.
        MediaConfig.AudioConfig audio = conn.GetAudioConfig(0);
        audio.SetSelectedCodec(MediaConfig.WmeCodecType.WmeCodecType_OPUS);
        audio.SetMaxBandwidth(48000);
        audio.EnableFec(true);
        // This FEC overhead of 20 comes back as the local session's uFECLevel.
        audio.SetMaxFecOverhead(20);
        MediaConfig.VideoConfig video = conn.GetVideoConfig(1);
        MediaConfig.WmeVideoCodecCapability avc = new MediaConfig.WmeVideoCodecCapability();
        avc.uProfileLevelID = 0x42e01f;
        avc.max_fps = 30;
        video.SetEncodeParams(MediaConfig.WmeCodecType.WmeCodecType_AVC, avc);
        video.SetInitBandwidth(2000000);

        MediaStatistics.AudioStatistics audioStats = conn.getAudioStatistics(0);
        assertEquals(20, audioStats.mLocalSession.uFECLevel);
        // The max bandwidth of 48000 shows as the local bit rate, and the remote codec type is
        // expected as 4 after the OPUS selection.
        assertEquals(48000, audioStats.to_json().getJSONObject("audioLocal").getLong("uBitRate"));
        assertEquals(4, audioStats.to_json().getJSONObject("audioRemote").getLong("codecType"));
        MediaStatistics.VideoStatistics videoStats = conn.getVideoStatistics(1);
        assertEquals(30f, videoStats.mLocal.fFrameRate, 0);
        // The profile-level id set on the AVC capability reaches the JSON as uProfile unchanged.
        assertEquals(0x42e01f, videoStats.to_json().getJSONObject("videoLocal").getLong("uProfile"));
        JSONObject metrics = conn.getNetworkMetrics().to_json();
        // The init bandwidth of 2000000 appears as an estimated-bandwidth mean of 2000, a factor
        // of 1000 smaller.
        assertEquals(2000, metrics.getJSONObject("estibw").getDouble("mean"), 0);
        // The RTT histogram serializes with 21 buckets.
        assertEquals(21, metrics.getJSONObject("rtt").getJSONArray("histo").length());
        MediaStatistics.AggregateNetworkMetricStats oscillating = conn.getNetworkMetrics();
        oscillating.oscillation[0] = new MediaStatistics.OscillationData();
        oscillating.oscillation[0].oscillation = 0.5;
        // The entry and oscillationSize = 1 are set together before the JSON is built, and the
        // first array element then carries 0.5.
        oscillating.oscillationSize = 1;
        assertEquals(0.5, oscillating.to_json().getJSONArray("oscillation").getJSONObject(0).getDouble("oscillation"), 0);
        MediaStatistics.CpuUsage cpu = conn.getCpuUsage();
        assertTrue(cpu.nCores > 0);
        assertEquals(cpu.pfCores[0], cpu.to_json().getJSONArray("pfCores").getDouble(0), 0.001);
        assertTrue(conn.getMemoryUsage().to_json().getLong("uMemoryTotal") > 0);
        assertEquals(0, conn.getSyncStatistics(1).uSyncedFrames);

        // A 500 ms wait for bad downlink returns 0 and shows up as parameters.waitMilliseconds in
        // the session metrics JSON.
        assertEquals(0, conn.setGlobalNetworkNotificationParam(MediaConnection.NetworkStatus.bad,
                MediaConnection.NetworkDirection.Downlink, 500));
        JSONObject session = new JSONObject(conn.getMediaSessionMetrics());
        assertEquals(500, session.getJSONObject("parameters").getLong("waitMilliseconds"));
        // With no traffic, the uplink index reads NetworkUnknown.
        assertEquals(MediaConnection.NetworkIndex.NetworkUnknown,
                conn.getNetworkIndex(MediaConnection.NetworkDirection.Uplink));
        conn.destroy();
        // After destroy, a statistics read returns null.
        assertNull(conn.getAudioStatistics(0));
    }

    @Test
    public void sharingStatisticsParseTheEngineReportAndKeepThemOnABadOne() {
        MediaConnection conn = new MediaConnection();
        MediaConfig.ShareConfig share = conn.GetShareConfig(2);
        share.SetScreenMaxCaptureFps(10);
        share.OverrideMediaIPAddress("127.0.0.1", 5006);
        MediaStatistics.SharingStatistics stats = new MediaStatistics.SharingStatistics();
        // The sharing report comes as a JSON string that from_json parses into the object. The
        // capture fps of 10 and the overridden address and port come back in it.
        stats.from_json(conn.getSharingStatisticsJSON(2));
        assertEquals(10f, stats.mLocal.mVideoStats.fFrameRate, 0);
        assertEquals("127.0.0.1", stats.mConnection.remoteIp);
        assertEquals(5006, stats.mConnection.uRemotePort);
        // A report with an empty common section leaves the earlier connection fields in place, as
        // the port check after it shows.
        stats.from_json("{\"common\":{}}");
        assertEquals(5006, stats.mConnection.uRemotePort);
        // getSharingStatistics yields the same frame rate as parsing the JSON by hand.
        assertEquals(10f, conn.getSharingStatistics(2).mLocal.mVideoStats.fFrameRate, 0);
        conn.destroy();
    }
}
