package com.daltadex.wme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.daltadex.wme.MediaConnection.MediaDirection;
import com.daltadex.wme.MediaConnection.MediaType;
import com.daltadex.wme.MediaTrack.VideoQualityType;
import com.daltadex.wseclient.WseSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app side, as an app uses the library: each step prints what the library gave back.
 * Run it with the example command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSideExample {
    private static void print(String step, Object result) {
        System.out.println(step + " -> " + result);
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();

        // Engine start.
        MediaSessionAPI.init(context);
        MediaSessionAPI api = MediaSessionAPI.INSTANCE;
        print("version()", api.version());
        print("IsNativeLoaded()", api.IsNativeLoaded());
        api.initMiniDump(context.getCacheDir().getAbsolutePath());
        print("initMiniDump(cache dir)", "done");
        api.setTraceMask(MediaSessionAPI.TraceLevelMask.TRACE_LEVEL_MASK_DEBUG);
        print("setTraceMask(DEBUG)", api.version());
        NativeMediaSession.setTraceMask(NativeMediaSession.TraceLevelMask.TRACE_LEVEL_MASK_INFO);
        print("NativeMediaSession.setTraceMask(INFO)", api.version());
        print("enableAudioEnhancement(true)", MediaSessionAPI.enableAudioEnhancement(true));
        print("enableAudioEnhancement(false)", MediaSessionAPI.enableAudioEnhancement(false));
        UseWmeNativeAPI.setUseNativeAPIOnly();
        print("setUseNativeAPIOnly()", UseWmeNativeAPI.isUseNativeAPIOnly());

        connectionSteps();
    }

    /** A connection with a listener, its SDP, a track's calls and remote video. */
    private static void connectionSteps() {
        RecordingListener listener = new RecordingListener(true);
        MediaConnection conn = new MediaConnection();
        conn.setListener(listener.listener());
        print("addMedia(Audio, SendRecv, mid 0)", conn.addMedia(MediaType.Audio, MediaDirection.SendRecv, 0, "audio"));
        print("addMedia(Video, SendRecv, mid 1)", conn.addMedia(MediaType.Video, MediaDirection.SendRecv, 1, "640x360"));
        print("createOffer(), the offer came to onSDPReady above", conn.createOffer());
        String answer = "v=0\no=- 90210 1 IN IP4 127.0.0.1\ns=-\nt=0 0\n"
                + "m=audio 9 RTP/AVP 96\na=mid:0\na=sendrecv\n"
                + "m=video 9 RTP/AVP 97\na=mid:1\na=recvonly\na=sprop-source:0\na=csi:3001\na=csi:3002\n";
        for (WmeSdpParsedInfo info : conn.setReceivedSDP(MediaConnection.SDPType.Answer, answer)) {
            print("setReceivedSDP(answer): parsed", info.mediaType + " mid " + info.mid + " "
                    + info.remoteNegotiatedDirection + (info.isMultistream ? " multistream" : ""));
        }
        print("getMediaConnectionCallID()", conn.getMediaConnectionCallID());
        shadowOf(Looper.getMainLooper()).idle();
        print("main looper ran the engine's tick", listener.calls.size() + " callbacks so far");

        MediaTrack audio = listener.tracks.get(0);
        MediaTrack video = listener.tracks.get(1);
        print("audio.getMediaStatus()", audio.getMediaStatus());
        print("audio.Start()", audio.Start());
        print("audio.getMediaStatus()", audio.getMediaStatus());
        print("audio.Mute()", audio.Mute());
        print("audio.Unmute()", audio.Unmute());
        print("audio.setTrackVolume(70)", audio.setTrackVolume(70));
        print("audio.getTrackVolume()", audio.getTrackVolume());
        print("video.getCSI()", java.util.Arrays.toString(video.getCSI()));
        print("subscribe(mid 1, ActiveSpeaker, HD 720p, csi 3001)", conn.subscribe(1,
                MediaConfig.WmeSubscribePolicy.ActiveSpeaker, VideoQualityType.VideoQuality_HD_720P, 1, 0, false, 3001));
        print("video.RequestVideo(SD)", video.RequestVideo(VideoQualityType.VideoQuality_SD));
        print("video.getVID()", video.getVID());
        renderSteps(audio, video);
        print("audio.Stop()", audio.Stop());
        conn.destroy();
        long code = conn.createOffer();
        print("destroy(), then createOffer()", "0x" + Long.toHexString(code) + ", Failed: " + WmeError.Failed(code));
    }

    /** A render window, external renders and a video effect on the tracks. */
    private static void renderSteps(MediaTrack audio, MediaTrack video) {
        WseSurfaceView view = new WseSurfaceView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 320, 180);
        print("video.addRenderWindow(320x180 WseSurfaceView)", video.addRenderWindow(view));
        view.layout(0, 0, 1280, 720);
        print("video.updateRenderWindow(view now 1280x720)", video.updateRenderWindow(view));
        print("video.removeRenderWindow(view)", video.removeRenderWindow(view));
        IWmeExternalRender render = new IWmeExternalRender() {
            public long RegisterRequestAnswerer(IWmeExternalRenderAnswerer answerer) { return 0; }
            public long UnregisterRequestAnswerer() { return 0; }
            public void RenderMediaData(int rawType, int timestamp, Object obj, byte[] data, int length) { }
        };
        print("audio.addExternalRenderer(render)", audio.addExternalRenderer(render));
        print("audio.removeExternalRenderer()", audio.removeExternalRenderer());
        print("audio.addAudioDataExternalRender(render, PlaybackToHardware)",
                audio.addAudioDataExternalRender(render, MediaTrack.ExternalAudioRenderType.PlaybackToHardware));
        print("audio.removeAudioDataExternalRender(render)", audio.removeAudioDataExternalRender(render));
        WmeVideoEffect effect = new WmeVideoEffect(WmeVideoEffect.WME_Video_Effect_Type.ROUNDRECT_RENDER_EFFECT);
        effect.setOption(WmeVideoEffect.WME_Video_Effect_Option.ROUNDRECT_RADIUS, 24);
        print("video.AddVideoEffect(round rect, radius 24)", video.AddVideoEffect(effect, null));
        print("video.RemoveVideoEffect(effect)", video.RemoveVideoEffect(effect));
        print("video.RemoveVideoEffect(effect) again", "0x" + Long.toHexString(video.RemoveVideoEffect(effect)));
    }
}
