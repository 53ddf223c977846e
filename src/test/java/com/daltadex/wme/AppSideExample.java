/*
 * A Robolectric test that walks the library's public API in the order an app would, printing each
 * result through print instead of asserting. It starts the engine with MediaSessionAPI.init before
 * reading INSTANCE, then runs connection, device, Wi-Fi, proximity and trace, proxy, and config
 * steps in turn. The steps share only the application context and its shadowed system services.
 * The Wi-Fi step installs those shadows, and the proxy step puts back the default ProxySelector it
 * replaced.
 */
package com.daltadex.wme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.daltadex.wme.MediaConnection.MediaDirection;
import com.daltadex.wme.MediaConnection.MediaType;
import com.daltadex.wme.MediaTrack.VideoQualityType;
import com.daltadex.wseclient.WseSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

/**
 * The app side, as an app uses the library: each step prints what the library gave back.
 * Run it with the example command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSideExample {
    /**
     * Every step reports through here. The string concatenation prints null as "null" and would
     * print an array's identity, which is why getCSI is wrapped in Arrays.toString.
     */
    private static void print(String step, Object result) {
        System.out.println(step + " -> " + result);
    }

    @Test
    public void run() {
        // The Robolectric application context; its system services are the shadows that wifi() and
        // proximityAndTraces() configure.
        Context context = RuntimeEnvironment.getApplication();

        // Engine start.
        MediaSessionAPI.init(context);
        MediaSessionAPI api = MediaSessionAPI.INSTANCE;
        print("version()", api.version());
        print("IsNativeLoaded()", api.IsNativeLoaded());
        api.initMiniDump(context.getCacheDir().getAbsolutePath());
        print("initMiniDump(cache dir)", "done");
        api.setTraceMask(MediaSessionAPI.TraceLevelMask.TRACE_LEVEL_MASK_DEBUG);
        // The printed value is version() read after the call, so the new trace mask shows only in
        // the log output.
        print("setTraceMask(DEBUG)", api.version());
        NativeMediaSession.setTraceMask(NativeMediaSession.TraceLevelMask.TRACE_LEVEL_MASK_INFO);
        print("NativeMediaSession.setTraceMask(INFO)", api.version());
        // It is turned on and off here; proximityAndTraces turns it on again and prints the audio
        // mode beside it.
        print("enableAudioEnhancement(true)", MediaSessionAPI.enableAudioEnhancement(true));
        print("enableAudioEnhancement(false)", MediaSessionAPI.enableAudioEnhancement(false));
        UseWmeNativeAPI.setUseNativeAPIOnly();
        print("setUseNativeAPIOnly()", UseWmeNativeAPI.isUseNativeAPIOnly());

        connectionSteps();
        devices();
        wifi(context);
        proximityAndTraces(context);
        proxy();
        configAndStatistics();
    }

    /** A connection with a listener, its SDP, a track's calls and remote video. */
    private static void connectionSteps() {
        // The listener collects callbacks in calls and media tracks in tracks; both lists are read
        // below.
        RecordingListener listener = new RecordingListener(true);
        MediaConnection conn = new MediaConnection();
        // The listener is set before addMedia and createOffer, so callbacks raised by those calls,
        // such as the offer reaching onSDPReady, are recorded.
        conn.setListener(listener.listener());
        // The third argument is the mid. Mids 0 and 1 match the a=mid lines of the answer below.
        print("addMedia(Audio, SendRecv, mid 0)", conn.addMedia(MediaType.Audio, MediaDirection.SendRecv, 0, "audio"));
        print("addMedia(Video, SendRecv, mid 1)", conn.addMedia(MediaType.Video, MediaDirection.SendRecv, 1, "640x360"));
        print("createOffer(), the offer came to onSDPReady above", conn.createOffer());
        print("getSDPStatus()", conn.getSDPStatus(0));
        // The answer gives audio mid 0 as sendrecv and video mid 1 as recvonly, with csi 3001 and
        // 3002 on the video; subscribe below uses 3001. Lines end with a bare newline.
        String answer = "v=0\no=- 90210 1 IN IP4 127.0.0.1\ns=-\nt=0 0\n"
                + "m=audio 9 RTP/AVP 96\na=mid:0\na=sendrecv\n"
                + "m=video 9 RTP/AVP 97\na=mid:1\na=recvonly\na=sprop-source:0\na=csi:3001\na=csi:3002\n";
        // BatteryHelper's own comment says this call registers its battery receiver, and
        // conn.destroy() below unregisters it.
        for (WmeSdpParsedInfo info : conn.setReceivedSDP(MediaConnection.SDPType.Answer, answer)) {
            print("setReceivedSDP(answer): parsed", info.mediaType + " mid " + info.mid + " "
                    + info.remoteNegotiatedDirection + (info.isMultistream ? " multistream" : ""));
        }
        print("getSDPStatus()", conn.getSDPStatus(0));
        print("getMediaConnectionCallID()", conn.getMediaConnectionCallID());
        // Idling the main looper runs the tasks posted to it, so the callback count printed next
        // includes them.
        shadowOf(Looper.getMainLooper()).idle();
        print("main looper ran the engine's tick", listener.calls.size() + " callbacks so far");

        // get(0) and get(1) throw IndexOutOfBoundsException if the listener recorded fewer than
        // two tracks. Index 0 is taken as audio and 1 as video, the order of the addMedia calls.
        MediaTrack audio = listener.tracks.get(0);
        MediaTrack video = listener.tracks.get(1);
        // The status is printed before and after Start so any change shows.
        print("audio.getMediaStatus()", audio.getMediaStatus());
        print("audio.Start()", audio.Start());
        print("audio.getMediaStatus()", audio.getMediaStatus());
        print("audio.Mute()", audio.Mute());
        print("audio.Unmute()", audio.Unmute());
        // The volume is set to 70 and then read back below.
        print("audio.setTrackVolume(70)", audio.setTrackVolume(70));
        print("audio.getTrackVolume()", audio.getTrackVolume());
        print("video.getCSI()", java.util.Arrays.toString(video.getCSI()));
        // The last argument, csi 3001, is the first a=csi value in the answer for mid 1.
        print("subscribe(mid 1, ActiveSpeaker, HD 720p, csi 3001)", conn.subscribe(1,
                MediaConfig.WmeSubscribePolicy.ActiveSpeaker, VideoQualityType.VideoQuality_HD_720P, 1, 0, false, 3001));
        print("video.RequestVideo(SD)", video.RequestVideo(VideoQualityType.VideoQuality_SD));
        print("video.getVID()", video.getVID());
        // Render steps run after Start and before Stop, while the connection is still live.
        renderSteps(audio, video);
        print("audio.Stop()", audio.Stop());
        conn.destroy();
        // The same call as above, made after destroy; its code is printed in hex beside
        // WmeError.Failed's verdict.
        long code = conn.createOffer();
        print("destroy(), then createOffer()", "0x" + Long.toHexString(code) + ", Failed: " + WmeError.Failed(code));
    }

    /** A render window, external renders and a video effect on the tracks. */
    private static void renderSteps(MediaTrack audio, MediaTrack video) {
        // The view is never attached to a window. layout alone gives it its size: 320x180 for
        // addRenderWindow, then 1280x720 before updateRenderWindow.
        WseSurfaceView view = new WseSurfaceView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 320, 180);
        print("video.addRenderWindow(320x180 WseSurfaceView)", video.addRenderWindow(view));
        view.layout(0, 0, 1280, 720);
        print("video.updateRenderWindow(view now 1280x720)", video.updateRenderWindow(view));
        print("video.removeRenderWindow(view)", video.removeRenderWindow(view));
        // A render that does nothing: both registration calls return 0 and RenderMediaData ignores
        // each frame.
        IWmeExternalRender render = new IWmeExternalRender() {
            public long RegisterRequestAnswerer(IWmeExternalRenderAnswerer answerer) { return 0; }
            public long UnregisterRequestAnswerer() { return 0; }
            public void RenderMediaData(int rawType, int timestamp, Object obj, byte[] data, int length) { }
        };
        // The same render object goes through both the generic external-render pair and the
        // audio-data pair.
        print("audio.addExternalRenderer(render)", audio.addExternalRenderer(render));
        print("audio.removeExternalRenderer()", audio.removeExternalRenderer());
        print("audio.addAudioDataExternalRender(render, PlaybackToHardware)",
                audio.addAudioDataExternalRender(render, MediaTrack.ExternalAudioRenderType.PlaybackToHardware));
        print("audio.removeAudioDataExternalRender(render)", audio.removeAudioDataExternalRender(render));
        // The effect is built and given its radius of 24 before it is added; the second argument
        // to AddVideoEffect is null.
        WmeVideoEffect effect = new WmeVideoEffect(WmeVideoEffect.WME_Video_Effect_Type.ROUNDRECT_RENDER_EFFECT);
        effect.setOption(WmeVideoEffect.WME_Video_Effect_Option.ROUNDRECT_RADIUS, 24);
        print("video.AddVideoEffect(round rect, radius 24)", video.AddVideoEffect(effect, null));
        print("video.RemoveVideoEffect(effect)", video.RemoveVideoEffect(effect));
        // Removing an effect that is already removed prints that call's result code in hex.
        print("video.RemoveVideoEffect(effect) again", "0x" + Long.toHexString(video.RemoveVideoEffect(effect)));
    }

    private void devices() {
        DeviceManager devices = new DeviceManager();
        for (DeviceManager.MediaDevice d : devices.listCameras())
            print("listCameras()", d.sUniqueName + " \"" + d.sDisplayName + "\" " + d.sExtraInfo);
        for (DeviceManager.MediaDevice d : devices.listAudioOutDev())
            print("listAudioOutDev()", d.sUniqueName + " \"" + d.sDisplayName + "\"");
        // get(0) throws IndexOutOfBoundsException if no audio capture device is listed.
        print("listDevices(Audio, Capture)", devices.listDevices(MediaConnection.MediaType.Audio,
                DeviceManager.FlowType.Capture).get(0).sDisplayName);
        print("getCamera(Front)", devices.getCamera(DeviceManager.CameraType.Front).sUniqueName);
        // The speaker's unique name is the key for both openDevice and closeDevice below.
        DeviceManager.MediaDevice speaker = devices.getAudioOutDev(DeviceManager.AudioOutType.Speaker);
        print("getAudioOutDev(Speaker)", speaker.sUniqueName);
        print("setAudioMultiDeviceEnabled(true)", devices.setAudioMultiDeviceEnabled(true));
        // The format is 2 channels, 48000 Hz and 16 bits per sample, matching the step label.
        WmeAudioRawFormat format = new WmeAudioRawFormat();
        format.SetChannels(2);
        format.SetSampleRate(48000);
        format.SetBitsPerSample(16);
        IWmeExternalRender render = new IWmeExternalRender() {
            public long RegisterRequestAnswerer(IWmeExternalRenderAnswerer answerer) { return 0; }
            public long UnregisterRequestAnswerer() { return 0; }
            public void RenderMediaData(int rawType, int timestamp, Object obj, byte[] data, int length) { }
        };
        DeviceManager.FlowType flow = DeviceManager.FlowType.Render;
        print("openDevice(Render, speaker, 2 ch 48 kHz 16 bits)",
                devices.openDevice(flow, speaker.sUniqueName, render, format));
        print("closeDevice(Render, speaker)", devices.closeDevice(flow, speaker.sUniqueName, render));
        // A second close of the same device prints the result for a device already closed.
        print("closeDevice(Render, speaker) again", devices.closeDevice(flow, speaker.sUniqueName, render));
        devices.destroy();
    }

    private void wifi(Context context) {
        // The connectivity shadow reports a connected Wi-Fi network before
        // MediaConnection.GetWifiStatus reads it.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Raw values are RSSI -67, link speed 433 and frequency 5180. The printed strength, band
        // and channel are whatever WifiStatus derives from them.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("ExampleNet");
        shadowOf(info).setBSSID("02:00:00:12:34:56");
        shadowOf(info).setRssi(-67);
        shadowOf(info).setLinkSpeed(433);
        shadowOf(info).setFrequency(5180);
        // The info is installed on the WifiManager shadow before GetWifiStatus, so
        // CheckCurrentSSID and CheckCurrentWifiStat read these values.
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        WifiStatus wifi = MediaConnection.GetWifiStatus();
        print("CheckReachableVia()", wifi.CheckReachableVia());
        print("CheckCurrentSSID()", wifi.CheckCurrentSSID());
        WifiStatus.WifiStats stats = wifi.CheckCurrentWifiStat();
        print("CheckCurrentWifiStat()", "rssi " + stats.rssi + ", strength " + stats.strength + ", link "
                + stats.linkRate + ", " + stats.centerFrequency + " MHz, band " + stats.frequency + ", channel "
                + stats.channelNumber + ", bssid " + stats.bssid);
    }

    private void proximityAndTraces(Context context) {
        MediaProximitySink sink =
                r -> print("OnMediaProximityResult", r.GetProximityType() + ", token " + r.GetToken());
        AudioManager audio = context.getSystemService(AudioManager.class);
        // The audio mode is printed here and after each proximity start and stop, so any change
        // the library makes shows.
        print("enableAudioEnhancement(true), audio mode",
                MediaSessionAPI.enableAudioEnhancement(true) + ", " + audio.getMode());
        // The call id is attached to the sink before startProximity uses that sink.
        MediaProximity.INSTANCE.setProximityCallId(sink, 4711);
        MediaProximity.INSTANCE.startProximity(sink);
        print("startProximity(sink), audio mode", audio.getMode());
        MediaProximity.INSTANCE.stopProximity();
        print("stopProximity(), audio mode", audio.getMode());
        // The RZSS pair is started and stopped at once, with nothing printed.
        MediaProximity.INSTANCE.startProximityRZSS(sink);
        MediaProximity.INSTANCE.stopProximityRZSS();

        StunTrace stun = StunTrace.INSTANCE;
        // This first start runs before any sink is set; the second start below runs with the sink
        // installed, so only its results can reach StunTraceSink.
        print("startStunTrace(127.0.0.1, 3478) without a sink", stun.startStunTrace("127.0.0.1", 3478, true));
        stun.setStunTraceSink(
                (reason, json, callId) -> print("StunTraceSink.OnResult", reason + " " + json + ", call " + callId));
        print("startStunTrace(127.0.0.1, 3478, showIP)", stun.startStunTrace("127.0.0.1", 3478, true));

        TraceServer server = TraceServer.INSTANCE;
        // The sink is set before the option, the port range and startTraceServer, so both early
        // and final results reach it.
        server.setTraceServerSink(new TraceServerSink() {
            public void OnTraceServerResult(WmeStunTraceResult reason, String json) {
                print("TraceServerSink.OnTraceServerResult", reason + " " + json);
            }
            public void OnTraceServerEarlyResult(WmeStunTraceResult reason, String json) {
                print("TraceServerSink.OnTraceServerEarlyResult", reason + " " + json);
            }
        });
        print("SetTraceServerOption(IncreaseStunPingPeriod)", server.SetTraceServerOption(
                NativeMediaSession.TraceServerOptionMask.WmeStunTrace_IncreaseStunPingPeriod));
        print("setTraceServerPortRange()", server.setTraceServerPortRange());
        // The servers are given as comma-separated host:port pairs; the second argument is 2.
        print("startTraceServer(127.0.0.1:5004,127.0.0.1:5005, 2)",
                server.startTraceServer("127.0.0.1:5004,127.0.0.1:5005", 2));
        // Usability is checked between start and stop.
        print("isLastTraceServerUsable()", server.isLastTraceServerUsable());
        print("stopTraceServer()", server.stopTraceServer());
    }

    private void configAndStatistics() {
        // A connection with no media added. Each config is fetched by mid: 0 audio, 1 video, 2
        // share. The first two prints show the defaults before any setter runs.
        MediaConnection conn = new MediaConnection();
        MediaConfig.AudioConfig audio = conn.GetAudioConfig(0);
        MediaConfig.ShareConfig share = conn.GetShareConfig(2);
        print("fresh connection: AudioConfig.GetPreferedCodec()", audio.GetPreferedCodec());
        print("fresh connection: ShareConfig.GetScreenMaxCaptureFps()", share.GetScreenMaxCaptureFps());
        print("AudioConfig.SetPreferedCodec(OPUS)", audio.SetPreferedCodec(MediaConfig.WmeCodecType.WmeCodecType_OPUS));
        print("AudioConfig.SetMaxBandwidth(64000)", audio.SetMaxBandwidth(64000));
        print("AudioConfig.EnableAGC(true)", audio.EnableAGC(true));
        print("AudioConfig.EnableEC(false)", audio.EnableEC(false));
        print("AudioConfig.EnableFec(true)", audio.EnableFec(true));
        print("AudioConfig.SetECType(4)", audio.SetECType(4));
        print("AudioConfig.SetPlaybackStreamMode(3)", audio.SetPlaybackStreamMode(3));
        MediaConfig.VideoConfig video = conn.GetVideoConfig(1);
        MediaConfig.WmeVideoCodecCapability avc = new MediaConfig.WmeVideoCodecCapability();
        // The fields carry the values named in the step label: profile-level id 42e01f, 3600 MB,
        // 30 fps and 2000.
        avc.uProfileLevelID = 0x42e01f;
        avc.max_fs = 3600;
        avc.max_fps = 30;
        avc.max_br = 2000;
        print("VideoConfig.SetEncodeParams(AVC, 42e01f, 3600 MB, 30 fps, 2000)",
                video.SetEncodeParams(MediaConfig.WmeCodecType.WmeCodecType_AVC, avc));
        print("VideoConfig.EnableHWAcceleration(true, Encoder)",
                video.EnableHWAcceleration(true, MediaConfig.WmeHWAccelerationConfig.WmeHWAcceleration_Encoder));
        print("VideoConfig.SetInitBandwidth(1500000)", video.SetInitBandwidth(1500000));
        print("ShareConfig.SetScreenMaxCaptureFps(5)", share.SetScreenMaxCaptureFps(5));
        MediaConfig.GlobalConfig global = conn.GetGlobalConfig();
        print("GlobalConfig.EnableQos(true)", global.EnableQos(true));
        print("GlobalConfig.SetFeatureToggles({\"lowLatency\":true})", global.SetFeatureToggles("{\"lowLatency\":true}"));

        // The setters above are read back here on the same config objects, so each printed value
        // can be compared with what was set.
        print("AudioConfig.GetPreferedCodec()", audio.GetPreferedCodec());
        print("AudioConfig.GetMaxBandwidth()", audio.GetMaxBandwidth());
        print("AudioConfig.IsAGCEnabled(), IsECEnabled()", audio.IsAGCEnabled() + ", " + audio.IsECEnabled());
        print("AudioConfig.IsFecEnabled()", audio.IsFecEnabled());
        print("AudioConfig.GetECType(), GetPlaybackStreamMode()",
                audio.GetECType() + ", " + audio.GetPlaybackStreamMode());
        MediaConfig.WmeVideoCodecCapability back = video.GetEncodeParams(MediaConfig.WmeCodecType.WmeCodecType_AVC);
        // The profile-level id is printed in hex so it can be compared with the 0x42e01f set
        // above.
        print("VideoConfig.GetEncodeParams(AVC)", Long.toHexString(back.uProfileLevelID) + ", " + back.max_fs + " MB, "
                + back.max_fps + " fps, " + back.max_br);
        print("VideoConfig.GetInitBandwidth()", video.GetInitBandwidth());
        print("ShareConfig.GetScreenMaxCaptureFps()", share.GetScreenMaxCaptureFps());
        print("GlobalConfig.IsQosEnabled()", global.IsQosEnabled());
        print("GlobalConfig.GetFeatureToggles()", global.GetFeatureToggles());

        print("getAudioStatistics(0).to_json()", conn.getAudioStatistics(0).to_json());
        print("getVideoStatistics(1).to_json()", conn.getVideoStatistics(1).to_json());
        print("getSharingStatisticsJSON(2)", conn.getSharingStatisticsJSON(2));
        print("getSharingStatistics(2).to_json()", conn.getSharingStatistics(2).to_json());
        // Sync statistics come back as a SyncStatistics object, so the static
        // MediaStatistics.to_json formats them.
        print("getSyncStatistics(1)", MediaStatistics.to_json(conn.getSyncStatistics(1)));
        print("getCpuUsage().to_json()", conn.getCpuUsage().to_json());
        print("getMemoryUsage().to_json()", conn.getMemoryUsage().to_json());
        print("getNetworkMetrics().to_json()", conn.getNetworkMetrics().to_json());
        print("setGlobalNetworkNotificationParam(bad, Uplink, 3000)", conn.setGlobalNetworkNotificationParam(
                MediaConnection.NetworkStatus.bad, MediaConnection.NetworkDirection.Uplink, 3000));
        print("getNetworkIndex(Downlink)", conn.getNetworkIndex(MediaConnection.NetworkDirection.Downlink));
        print("getMediaSessionMetrics()", conn.getMediaSessionMetrics());
        print("getMediaSessionMetricsForSAP()", conn.getMediaSessionMetricsForSAP());
        conn.destroy();
    }

    private void proxy() {
        // The system default selector is saved here and restored at the end, so later code sees it
        // again.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 3128)));
        WmeProxyManager proxies = WmeProxyManager.INSTANCE;
        // The sink answers a credential request by setting the username and password from inside
        // the callback.
        proxies.setProxyCredentialSink((addr, port, type) -> {
            print("onProxyCredentialRequired", addr + ":" + port + " " + type);
            print("setProxyUsernamePassword(alice)", proxies.setProxyUsernamePassword("alice", "wonderland"));
        });
        proxies.reloadProxy();
        // reloadProxy is called twice, so the output shows what a repeated reload prints.
        proxies.reloadProxy();
        ProxySelector.setDefault(system);
    }
}
