/*
 * Drives a MediaConnection with audio at mid 0 and video at mid 1 through offer and answer,
 * renegotiation, subscription, track control, render attachments and teardown. A RecordingListener
 * captures the tracks, the produced SDP in rec.sdp and each callback as a string. Session status
 * arrives through MainThreadScheduler ticks, so tests idle the shadow main looper to see it. Each
 * test gets a fresh connection from connect, and destroy tears it down and drains any pending
 * ticks.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.daltadex.wme.MediaConfig.WmeSubscribePolicy;

import com.daltadex.wme.MediaConnection.MediaDirection;
import com.daltadex.wme.MediaConnection.MediaStatus;
import com.daltadex.wme.MediaConnection.MediaType;
import com.daltadex.wme.MediaConnection.SDPType;
import com.daltadex.wme.MediaConnection.SdpStatus;
import com.daltadex.wme.MediaTrack.VideoQualityType;
import com.daltadex.wseclient.WseSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MediaConnectionTest {
    /**
     * The answer makes audio receive-only, gives video no direction line plus two CSIs, 11 and 12,
     * and carries session id 4711 in its origin line.
     */
    static final String ANSWER = "v=0\no=- 4711 1 IN IP4 127.0.0.1\ns=-\nt=0 0\n"
            + "m=audio 9 RTP/AVP 96\na=mid:0\na=recvonly\n"
            + "m=video 9 RTP/AVP 97\na=mid:1\na=sprop-source:0\na=csi:11\na=csi:12\n";
    final RecordingListener rec = new RecordingListener(false);
    MediaConnection conn;
    MediaTrack audio;
    MediaTrack video;

    @Before
    public void connect() {
        MediaSessionAPI.init(RuntimeEnvironment.getApplication());
        conn = new MediaConnection();
        conn.setListener(rec.listener());
        // Each addMedia hands a new track to the listener, so tracks fill in mid order: index 0 is
        // audio and index 1 is video.
        conn.addMedia(MediaType.Audio, MediaDirection.SendRecv, 0, "audio");
        conn.addMedia(MediaType.Video, MediaDirection.SendRecv, 1, "640x360");
        audio = rec.tracks.get(0);
        video = rec.tracks.get(1);
    }

    @After
    public void destroy() {
        conn.destroy();
        // Runs the engine's pending ticks, which a looper reset between tests would drop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offersNegotiatesAndRenegotiatesTheAddedMedia() throws Exception {
        assertEquals(2, rec.tracks.size());
        assertEquals(WmeError.S_OK, conn.createOffer());
        assertTrue(rec.sdp, rec.sdp.endsWith("m=audio 9 RTP/AVP 96\na=mid:0\na=sendrecv\n"
                + "m=video 9 RTP/AVP 97\na=mid:1\na=sendrecv\n"));
        // SDP status is read per mid, and after createOffer mid 0 reports OfferCreated.
        assertEquals(SdpStatus.OfferCreated, conn.getSDPStatus(0));

        // There is one parsed info per m-line. Audio takes the answer's RecvOnly, while video,
        // which has no direction line, stays SendRecv and is the only multistream line.
        WmeSdpParsedInfo[] infos = conn.setReceivedSDP(SDPType.Answer, ANSWER);
        assertEquals(2, infos.length);
        assertEquals(MediaDirection.RecvOnly, infos[0].remoteNegotiatedDirection);
        assertFalse(infos[0].isMultistream);
        assertEquals(MediaType.Video, infos[1].mediaType);
        assertEquals(1, infos[1].mid);
        assertEquals(MediaDirection.SendRecv, infos[1].remoteNegotiatedDirection);
        assertTrue(infos[1].isMultistream);
        assertEquals(SdpStatus.Negotiated, conn.getSDPStatus(0));
        // The call ID comes from the session id 4711 in the answer's origin line.
        assertEquals(4711, conn.getMediaConnectionCallID());

        // Setting mid 1 to inactive and renegotiating produces an SDP with session version 2, up
        // from 1, whose video line ends inactive.
        assertEquals(WmeError.S_OK, conn.updateMedia(MediaDirection.Inactive, 1));
        assertEquals(WmeError.S_OK, conn.startSDPRenegotiation());
        assertTrue(rec.sdp, rec.sdp.contains(" 2 IN IP4") && rec.sdp.endsWith("a=mid:1\na=inactive\n"));
        assertEquals(WmeError.S_OK, conn.startMediaLogging(1000));
        assertEquals(WmeError.S_OK, conn.stopMediaLogging());
        conn.stop();
    }

    @Test
    public void answersOnlyAnOfferWithTheDirectionsBothSidesAllow() {
        // Before a remote offer has arrived, answering, renegotiating and stopping logging that
        // never started all return E_INVALIDSTATUS, and no SDP is emitted.
        assertEquals(WmeError.E_INVALIDSTATUS, conn.createAnswer());
        assertEquals(WmeError.E_INVALIDSTATUS, conn.startSDPRenegotiation());
        assertEquals(WmeError.E_INVALIDSTATUS, conn.stopMediaLogging());
        assertNull(rec.sdp);
        // The offer sends audio only and gives video no direction, so the answer mirrors audio as
        // recvonly and keeps video sendrecv.
        conn.setReceivedSDP(SDPType.Offer, "m=audio 9 RTP/AVP 0\na=mid:0\na=sendonly\nm=video 9 RTP/AVP 97\na=mid:1\n");
        assertEquals(WmeError.S_OK, conn.createAnswer());
        assertTrue(rec.sdp, rec.sdp.endsWith("a=mid:0\na=recvonly\nm=video 9 RTP/AVP 97\na=mid:1\na=sendrecv\n"));
    }

    @Test
    public void theEngineTickRunsOnTheMainLooperAndReportsNegotiatedMedia() {
        conn.setReceivedSDP(SDPType.Answer, ANSWER);
        // Applying the answer reports no status at once. The Connected callbacks appear only after
        // the main looper runs the queued tick.
        assertFalse(rec.calls.toString().contains("onSessionStatus"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rec.calls.contains("onSessionStatus[0, Audio, Connected]"));
        assertTrue(rec.calls.contains("onSessionStatus[1, Video, Connected]"));
    }

    @Test
    public void inNativeApiOnlyModeTheTickRunsOnItsOwnLooperThread() throws Exception {
        conn.setReceivedSDP(SDPType.Answer, ANSWER);
        MainThreadScheduler[] scheduler = new MainThreadScheduler[1];
        // The flag is on only while the scheduler is built on a thread without a looper, and it is
        // cleared in finally straight after that thread joins.
        UseWmeNativeAPI.mUseNativeAPIOnly = true;
        try {
            Thread noLooper = new Thread(() -> scheduler[0] = new MainThreadScheduler());
            noLooper.start();
            noLooper.join();
        } finally {
            UseWmeNativeAPI.mUseNativeAPIOnly = false;
        }
        scheduler[0].schedule(0);
        // Polls up to 100 times at 50 ms, so for at most 5 seconds, until four callbacks have
        // arrived. It then checks that the last callback ran off the main thread.
        for (int i = 0; i < 100 && rec.calls.size() < 4; i++) Thread.sleep(50);
        assertTrue(rec.calls.contains("onSessionStatus[1, Video, Connected]"));
        assertNotEquals(Looper.getMainLooper().getThread(), rec.lastThread);
    }

    @Test
    public void theSchedulerKeepsAtMostElevenRunsPending() {
        MainThreadScheduler scheduler = new MainThreadScheduler();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Drains the main queue first, so that only this scheduler's tasks are counted.
        main.idle();
        for (int i = 0; i < 15; i++) scheduler.schedule(0);
        int runs = 0;
        // Fifteen schedule calls leave exactly 11 tasks on the main looper, counted one runOneTask
        // at a time until the looper is idle.
        for (; !main.isIdle(); runs++) main.runOneTask();
        assertEquals(11, runs);
    }

    @Test
    public void unknownCodesMapToEachEnumsFallback() {
        // Fallbacks differ per enum: Unknown for most, Blur for EffectType, ERR_INTERNAL for
        // MediaStatus, Error for SdpStatus, VideoQuality_SD for quality and CaptureFromHardware
        // for external audio render.
        assertEquals(MediaDirection.Unknown, MediaDirection.of(9));
        assertEquals(MediaType.Unknown, MediaType.of(9));
        assertEquals(MediaConnection.EffectType.Blur, MediaConnection.EffectType.of(7));
        assertEquals(MediaConnection.MediaStatus.ERR_INTERNAL, MediaConnection.MediaStatus.of(99));
        assertEquals(SdpStatus.Error, SdpStatus.of(5));
        assertEquals(MediaConnection.NetworkIndex.NetworkUnknown, MediaConnection.NetworkIndex.of(-1));
        assertEquals(MediaConnection.ConnectionStatus.Unknown, MediaConnection.ConnectionStatus.of(-1));
        assertEquals(MediaTrack.VideoQualityType.VideoQuality_SD, MediaTrack.VideoQualityType.of(9));
        assertEquals(MediaTrack.ScalingMode.Unknown, MediaTrack.ScalingMode.of(9));
        assertEquals(MediaTrack.ExternalAudioRenderType.CaptureFromHardware, MediaTrack.ExternalAudioRenderType.of(9));
    }

    @Test
    public void aTrackStartsMutesSetsItsVolumeAndStops() {
        // A new track reports no media until it starts, and it reports no media again after Stop.
        assertEquals(MediaStatus.ERR_TEMP_UNAVAIL_NO_MEDIA, audio.getMediaStatus());
        assertEquals(WmeError.S_OK, audio.Start(true));
        assertEquals(MediaStatus.Available, audio.getMediaStatus());
        assertEquals(WmeError.S_OK, audio.Unmute());
        assertEquals(WmeError.S_OK, audio.MuteWithAvatar(true, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        assertEquals(WmeError.S_OK, audio.setTrackVolume(60));
        assertEquals(60, audio.getTrackVolume());
        assertEquals(WmeError.S_OK, audio.AudioDeviceNotification("HeadsetPlugged", 1, 0));
        assertEquals(WmeError.S_OK, video.SetRenderMode(MediaTrack.ScalingMode.LetterBox));
        // An Unknown scaling mode is rejected with E_INVALIDARG, while LetterBox is accepted.
        assertEquals(WmeError.E_INVALIDARG, video.SetRenderMode(MediaTrack.ScalingMode.Unknown));
        assertEquals(WmeError.S_OK, video.forceKeyFrameLost());
        assertEquals(WmeError.S_OK, audio.Stop());
        assertEquals(MediaStatus.ERR_TEMP_UNAVAIL_NO_MEDIA, audio.getMediaStatus());
    }

    @Test
    public void remoteVideoIsSubscribedRequestedAndUnsubscribed() {
        conn.setReceivedSDP(SDPType.Answer, ANSWER);
        // The CSIs from the answer's video line appear on the track in order: 11, then 12.
        assertArrayEquals(new long[] {11, 12}, video.getCSI());
        int first = conn.subscribe(1, WmeSubscribePolicy.ActiveSpeaker, VideoQualityType.VideoQuality_HD_720P, 1, 0, false, 11);
        int second = conn.subscribe(1, WmeSubscribePolicy.ReceiverSelected, 3600, 30, 1500, 0, 108000, 2, 0, false, 12);
        // Both subscribe overloads, the quality-enum form and the explicit-parameter form, draw
        // from one counter, so the second id is first + 1.
        assertEquals(first + 1, second);
        // Mid 7 has no media line, so the subscription returns E_NOTFOUND.
        assertEquals(WmeError.E_NOTFOUND, conn.subscribe(7, WmeSubscribePolicy.All, VideoQualityType.VideoQuality_SD, 1, 0, false, 0));
        assertEquals(WmeError.S_OK, conn.unsubscribe(1, first));
        // An id can be unsubscribed only once, and the repeat returns E_NOTFOUND.
        assertEquals(WmeError.E_NOTFOUND, conn.unsubscribe(1, first));

        // The VID is -1 until the first RequestVideo, which takes the next id after the two
        // subscriptions, second + 1.
        assertEquals(-1, video.getVID());
        assertEquals(WmeError.S_OK, video.RequestVideo(VideoQualityType.VideoQuality_SD));
        assertEquals(second + 1, video.getVID());
        assertEquals(WmeError.S_OK, video.RequestVideo(VideoQualityType.VideoQuality_LD, 1, 0, false));
        assertEquals(WmeError.S_OK, video.RequestVideo(920, 15, 500, 0, 13800, 1, 0, false));
        // Later requests on the same track keep the VID that the first request gave.
        assertEquals(second + 1, video.getVID());
        assertEquals(WmeError.S_OK, conn.addObservedCSI(11, "remote-camera", MediaType.Video));
    }

    @Test
    public void callsOnADestroyedTrackOrConnectionReportFailure() {
        assertTrue(WmeError.Succeeded(audio.Start()));
        // After the track is destroyed, its calls fail and its status reads ERR_INTERNAL.
        audio.destroy();
        assertTrue(WmeError.Failed(audio.Mute()));
        assertTrue(WmeError.Failed(audio.Stop()));
        assertEquals(MediaStatus.ERR_INTERNAL, audio.getMediaStatus());
        // After the connection is destroyed, SDP status reads Error, the other track fails too,
        // and setReceivedSDP returns null instead of an array.
        conn.destroy();
        assertEquals(SdpStatus.Error, conn.getSDPStatus(0));
        assertTrue(WmeError.Failed(video.Start()));
        assertTrue(WmeError.Failed(conn.createOffer()));
        assertTrue(WmeError.Failed(conn.subscribe(1, WmeSubscribePolicy.All, VideoQualityType.VideoQuality_SD, 1, 0, false, 0)));
        assertNull(conn.setReceivedSDP(SDPType.Answer, ANSWER));
    }

    @Test
    public void destroyWithoutANativeContextStillCompletes() {
        Context context = NativeMediaSession.getContext();
        // With the native context cleared, destroy still runs to the end, and the context is put
        // back in finally for later tests.
        NativeMediaSession.SetContext(null);
        try {
            conn.destroy();
        } finally {
            NativeMediaSession.SetContext(context);
        }
        assertEquals(SdpStatus.Error, conn.getSDPStatus(0));
    }

    @Test
    public void onlyBitsTwelveToFifteenMarkAFailure() {
        // The test expects success or failure to hang on bits 12 to 15. For example, 0x7fff0fff &
        // 0xf000 is 0, so it succeeds, while 0x1000 & 0xf000 is nonzero, so it fails.
        assertTrue(WmeError.Succeeded(WmeError.S_FALSE));
        assertTrue(WmeError.Succeeded(0x7fff0fffL));
        assertFalse(WmeError.Succeeded(0x1000L));
        assertTrue(WmeError.Failed(WmeError.E_VIDEO_CAMERA_FAIL));
        assertTrue(WmeError.Failed(WmeError.E_NOTFOUND));
    }

    @Test
    public void renderWindowsExternalRendersAndEffectsAttachToATrack() {
        WseSurfaceView view = new WseSurfaceView(RuntimeEnvironment.getApplication());
        // The view size at add time and at update time is reported through onRenderSizeChanged, so
        // both 320x180 and 640x360 must appear.
        view.layout(0, 0, 320, 180);
        assertEquals(WmeError.S_OK, video.addRenderWindow(view));
        view.layout(0, 0, 640, 360);
        assertEquals(WmeError.S_OK, video.updateRenderWindow(view));
        assertTrue(rec.calls.toString(), rec.calls.contains("onRenderSizeChanged[1, -1, SendRecv, 320x180]")
                && rec.calls.contains("onRenderSizeChanged[1, -1, SendRecv, 640x360]"));
        assertEquals(WmeError.S_OK, video.removeRenderWindow(view));
        // Once the window is removed it is unknown, so updating it returns E_NOTFOUND.
        assertEquals(WmeError.E_NOTFOUND, video.updateRenderWindow(view));

        // A reflection proxy implements IWmeExternalRender with a handler that returns the invoked
        // method's name.
        IWmeExternalRender render = (IWmeExternalRender) java.lang.reflect.Proxy.newProxyInstance(getClass()
                .getClassLoader(), new Class<?>[] {IWmeExternalRender.class}, (p, m, a) -> m.getName());
        assertEquals(0, audio.addExternalRenderer(render));
        assertEquals(WmeError.S_OK, audio.removeExternalRenderer());
        assertEquals(0, audio.addAudioDataExternalRender(render, MediaTrack.ExternalAudioRenderType.PlaybackToHardware));
        assertEquals(0, audio.removeAudioDataExternalRender(render));

        WmeVideoEffect effect = new WmeVideoEffect(WmeVideoEffect.WME_Video_Effect_Type.ROUNDRECT_RENDER_EFFECT);
        assertEquals(WmeError.S_OK, video.AddVideoEffect(effect, null));
        assertEquals(WmeError.S_OK, video.RemoveVideoEffect(effect));
        // An effect can be removed only once, and the second removal returns E_NOTFOUND.
        assertEquals(WmeError.E_NOTFOUND, video.RemoveVideoEffect(effect));
    }
}
