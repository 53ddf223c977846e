/*
 * Wraps a native media track handle and forwards track operations (start, stop, mute, volume,
 * render windows, video requests, effects, statistics) to static native calls on
 * NativeMediaSession, with the handle as the first argument. The handle comes from the
 * constructor; destroy releases it and sets it to 0, and finalize also calls destroy. Audio data
 * external renders are tracked in a list of pairs that tie each Java render to the native handle
 * and type returned when it was registered, so removal can find them again. A separate single
 * field holds the handle of the render added through addExternalRenderer. Three nested enums
 * convert between integer codes and named values.
 */
package com.daltadex.wme;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Lint's UseSparseArrays check flags the Integer-keyed HashMaps that the nested enums use for code
 * lookup; this annotation silences it for the whole class.
 */
@SuppressLint("UseSparseArrays")
public class MediaTrack {
    /**
     * Native track handle passed to every native call; destroy sets it to 0.
     */
    private long pNativeTrack;
    /**
     * Media type, direction and connection handle from the constructor; they are passed only to
     * startTrack and stopTrack, alongside the track handle.
     */
    private int mType;
    private int mDirection;
    private long pMediaConn;

    /**
     * Selects where audio data is tapped for an external render; its value is the integer handed
     * to the native add and remove calls.
     */
    public enum ExternalAudioRenderType {
        CaptureFromHardware(0),
        CaptureBeforeEncode(1),
        PlaybackToHardware(2),
        ;

        public int value() {
            return value;
        }

        /**
         * Looks the code up in the map built below; an unmapped code such as 7 has no entry and
         * falls back to CaptureFromHardware instead of returning null.
         */
        public static ExternalAudioRenderType of(int i) {
            ExternalAudioRenderType type = intToTypeMap.get(i);
            return type == null ? CaptureFromHardware : type;
        }

        ExternalAudioRenderType(int value) {
            this.value = value;
        }

        private int value;
        private static final Map<Integer, ExternalAudioRenderType> intToTypeMap = new HashMap<Integer, ExternalAudioRenderType>();

        static {
            // The static block runs after all constants exist, so values() is complete when the
            // map is filled.
            for (ExternalAudioRenderType type : ExternalAudioRenderType.values()) {
                intToTypeMap.put(type.value, type);
            }
        }
    }

    /**
     * Record linking a registered Java render to the native handle returned for it and the tap
     * type it was registered with; the native removal call needs both values.
     */
    private class RenderPair
    {
        private long nativeExternalRender;
        private IWmeExternalRender wmerender;
        private ExternalAudioRenderType renderType;

        public void RenderPair()
        {

        }
        public long GetNativeExternalRender() {

            return nativeExternalRender;
        }

        public void SetNativeExternalRender(long nativeRender) {
            this.nativeExternalRender = nativeRender;
        }

        public IWmeExternalRender GetWmeExternalRender() {

            return wmerender;
        }

        public void SetWmeExternalRender(IWmeExternalRender external) {
            this.wmerender = external;
        }

        public ExternalAudioRenderType GetRenderType() {

            return renderType;
        }

        public void SetRenderType(ExternalAudioRenderType nType) {
            this.renderType = nType;
        }
    }

    /**
     * Holds one pair per successful addAudioDataExternalRender call; a render added twice gets two
     * pairs.
     */
    private ArrayList<RenderPair> m_listExternalRender = null;

    /**
     * Only stores the native handle and the values Start and Stop pass back; no native call is
     * made here.
     */
    public MediaTrack(long trackId, int type, int direction, long pConn) {
        Log.v("MediaSession", "trackId=" + trackId);
        this.pNativeTrack = trackId;
        this.mType = type;
        this.mDirection = direction;
        this.pMediaConn = pConn;
        this.m_listExternalRender = new ArrayList<RenderPair>();
    }

    private long getNativeRef() {
        return this.pNativeTrack;
    }

    /**
     * Runs when the object is collected: empties the render list and calls destroy, so the native
     * track is released even without an explicit destroy; super.finalize runs in the finally block
     * even if destroy throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if(null != m_listExternalRender)
            {
                for(RenderPair pair:this.m_listExternalRender)
                {
                    pair = null;
                }
                this.m_listExternalRender.clear();
            }
            m_listExternalRender = null;
            this.destroy();
        } finally {
            super.finalize();
        }
    }

    /**
     * After the native track is released the handle becomes 0, so a later destroy (including the
     * one from finalize) and any other method pass 0 to native code.
     */
    public void destroy() {
        NativeMediaSession.destroyTrack(this.pNativeTrack);
        this.pNativeTrack = 0;
    }

    public long Mute() {
        return NativeMediaSession.muteTrack(this.pNativeTrack);
    }

    public long Unmute() {
        return NativeMediaSession.unmuteTrack(this.pNativeTrack);
    }

    public long setTrackVolume(int nVolume) {
        return NativeMediaSession.setTrackVolume(this.pNativeTrack, nVolume);
    }

    public int getTrackVolume() {
        return NativeMediaSession.getTrackVolume(this.pNativeTrack);
    }

    public long Stop() {
        return NativeMediaSession.stopTrack(this.pNativeTrack, this.mType, this.mDirection, this.pMediaConn);
    }

    public long MuteWithAvatar(boolean mute, Bitmap bitmap) {
        return NativeMediaSession.muteWithAvatar(this.pNativeTrack, mute, bitmap);
    }

    /**
     * Identifies the device by its unique name, whereas SetAudioOutType passes the display name; a
     * null device throws NullPointerException.
     */
    public long SetCaptureDevice(DeviceManager.MediaDevice device) {
        return NativeMediaSession.setCaptureDevice(this.pNativeTrack, device.sUniqueName);
    }

    public long AudioDeviceNotification(String NotifiType, int deviceValue, int moreValue) {
        return NativeMediaSession.AudioDeviceNotification(this.pNativeTrack, NotifiType, deviceValue, moreValue);
    }

    /**
     * Passes the device's display name rather than its unique name.
     */
    public long SetAudioOutType(DeviceManager.MediaDevice device) {
        return NativeMediaSession.setAudioOutType(this.pNativeTrack, device.sDisplayName);
    }
    // ****************************************************************************************
    // video scaling mode
    public static enum ScalingMode {
        Fill(0),
        LetterBox(1),
        CropFill(2),
        Unknown(3),
        ;

        public int value() {
            return value;
        }

        /**
         * Codes with no constant, such as 9, map to Unknown.
         */
        public static ScalingMode of(int i) {
            ScalingMode type = intToTypeMap.get(i);
            return type == null ? Unknown : type;
        }

        ScalingMode(int value) {
            this.value = value;
        }

        private int value;
        private static final Map<Integer, ScalingMode> intToTypeMap = new HashMap<Integer, ScalingMode>();

        static {
            for (ScalingMode type : ScalingMode.values()) {
                intToTypeMap.put(type.value, type);
            }
        }
    }

    /**
     * Native code receives the mode as a name: Fill, LetterBox or CropFill by case, and Unknown
     * through the default branch; a null mode throws NullPointerException at the switch.
     */
    public long SetRenderMode(ScalingMode mode) {
        String res = "Unknown";
        switch(mode) {
            case Fill:
                res = "Fill";
                break;
            case LetterBox:
                res = "LetterBox";
                break;
            case CropFill:
                res = "CropFill";
                break;
            default:
                res = "Unknown";
        }
        return NativeMediaSession.setRenderMode(this.pNativeTrack, res);
    }

    public enum VideoQualityType {
        VideoQuality_SLD(0),
        VideoQuality_LD(1),
        VideoQuality_SD(2),
        VideoQuality_HD_720P(3),
        VideoQuality_HD_1080P(4),
        ;

        public int value() {
            return value;
        }

        /**
         * Unmapped codes, such as -1 or 5, fall back to VideoQuality_SD.
         */
        public static VideoQualityType of(int i) {
            VideoQualityType type = intToTypeMap.get(i);
            return type == null ? VideoQuality_SD : type;
        }

        VideoQualityType(int value) {
            this.value = value;
        }

        private int value;
        private static final Map<Integer, VideoQualityType> intToTypeMap = new HashMap<Integer, VideoQualityType>();

        static {
            for (VideoQualityType type : VideoQualityType.values()) {
                intToTypeMap.put(type.value, type);
            }
        }
    }

    /**
     * Each overload reaches a different native entry: the quality-only form calls requestVideo3,
     * the form adding priority, grouping and duplicate flag calls requestVideo, and the form with
     * explicit frame, rate and bitrate limits calls requestVideo2.
     */
    public long RequestVideo(VideoQualityType type) {
        return NativeMediaSession.requestVideo3(this.pNativeTrack, type.value());
    }

    public long RequestVideo(VideoQualityType type, int priority, int grouping, boolean bDuplicate) {
        return NativeMediaSession.requestVideo(this.pNativeTrack, type.value(), priority, grouping, bDuplicate);
    }

    public long RequestVideo(int uMaxFS, int uMaxFPS, int uBitrate, int uMaxDPB, int uMaxMBPS, int priority, int grouping, boolean bDuplicate) {
        return NativeMediaSession.requestVideo2(this.pNativeTrack, uMaxFS, uMaxFPS, uBitrate, uMaxDPB, uMaxMBPS, priority, grouping, bDuplicate);
    }

    public long SetScreenSharingID(String screenSharingID) {
        return NativeMediaSession.SetScreenSharingID(this.pNativeTrack, screenSharingID);
    }

    /**
     * The mute flag goes to native startTrack together with the type, direction and connection
     * stored at construction.
     */
    public long Start(boolean bMuted) {
        return NativeMediaSession.startTrack(this.pNativeTrack, bMuted, mType, mDirection, pMediaConn);
    }

    /**
     * Starts the track unmuted.
     */
    public long Start() {
        return this.Start(false);
    }

    public long addRenderWindow(View view) {
        return NativeMediaSession.attachRender(this.pNativeTrack, view);
    }

    public long removeRenderWindow(View view) {
        return NativeMediaSession.detachRender(this.pNativeTrack, view);
    }

    public long updateRenderWindow(View view) {
        return NativeMediaSession.updateRender(this.pNativeTrack, view);
    }

    /**
     * This method gets the list of CSIs of this track
     * @return Array of longs representing current CSIs
     */
    public long[] getCSI() {
        return NativeMediaSession.getCSI(this.pNativeTrack);
    }

    /**
     * This method gets the VID of this Track
     * @return a long representing the VID.
     */
    public long getVID() {
        return NativeMediaSession.getVID(this.pNativeTrack);
    }

    /**
     * This method gets Media Status for the given MediaTrack
     * @return one of the MediaStatus values
     */
    public MediaConnection.MediaStatus getMediaStatus() {
        // Native code returns an integer status that MediaConnection.MediaStatus.of turns into the
        // enum.
        int mediaStatus = NativeMediaSession.getMediaStatus(this.pNativeTrack);
        return MediaConnection.MediaStatus.of(mediaStatus);
    }

    /**
     * This method gets statistics for a video track
     */
    public MediaStatistics.VideoStats getVideoTrackStatistics() {
        return NativeMediaSession.getVideoTrackStatistics(this.pNativeTrack);
    }
    // to let media session transfer data to external render
    private long m_nativeExternalRender = 0;
    /**
     * Keeps only the returned native handle: a nonzero handle yields 0 and a zero handle yields
     * -1; a second successful call replaces the stored handle.
     */
    public long addExternalRenderer(IWmeExternalRender render) {
        this.m_nativeExternalRender = NativeMediaSession.addExternalRender(this.pNativeTrack, render);
        return this.m_nativeExternalRender != 0  ? 0 : -1;
    }

    /**
     * Calls native removal only while a handle is held, then resets it to 0, so a repeat call
     * returns 0 without reaching native code.
     */
    public long removeExternalRenderer() {

        long cret = 0;
        if(0 != this.m_nativeExternalRender) {
            cret = NativeMediaSession.removeExternalRender(this.pNativeTrack, this.m_nativeExternalRender);
            this.m_nativeExternalRender = 0;
        }
        return cret;
    }
    /**
     * Takes the same path as addExternalRenderer and shares its single stored handle.
     */
    public long addAuidoPairingExternalRenderer(IWmeExternalRender render) {

        return addExternalRenderer(render);
    }

    public long removeAuidoPairingExternalRenderer() {

        return removeExternalRenderer();
    }
    /**
     * add external render to media track.
     *
     * @param render
     * 		WmeExternalRender, external render.
     * @param renderType
     * 		ExternalAudioRenderType, render type, ExternalAudioRenderType.CaptureFromHardware, ExternalAudioRenderType.CaptureBeforeEncode or ExternalAudioRenderType.PlaybackToHardware.
     *
     * @return
     * 		long: 0 for success, -1 for failure.
     */
    public long addAudioDataExternalRender(IWmeExternalRender render, ExternalAudioRenderType renderType) {

        Log.v("MediaSession", "addAudioDataExternalRender,render:" + render + ",renderType:" + renderType);

        // A zero native handle means the native side did not accept the render; nothing is added
        // to the list in that case.
        long nativeRender = NativeMediaSession.addAudioDataExternalRender(this.pNativeTrack, render, renderType.value);
        if(0L == nativeRender) {
            Log.e("MediaSession", "addAudioDataExternalRender,can't add render to native media session");
            return -1;
        }

        RenderPair pair = new RenderPair();
        if(null == pair) {
            Log.e("MediaSession", "addAudioDataExternalRender,can't create renderpair");
            return -1;
        }
        pair.SetNativeExternalRender(nativeRender);
        pair.SetWmeExternalRender(render);
        pair.SetRenderType(renderType);
        // The pair is kept so removeAudioDataExternalRender can later supply the native handle and
        // type.
        this.m_listExternalRender.add(pair);

        return 0;
    }

    /**
     * remove external render.
     *
     * @param render
     * 		external render, which added before.
     * @return
     * 		long: always 0.
     */
    public long removeAudioDataExternalRender(IWmeExternalRender render) {

        Log.v("MediaSession", "removeAudioDataExternalRender,render:" + render);

        long nRet = 0;

        // Matches by reference identity (==), not equals; only the first matching pair is removed,
        // and a render with no pair causes no native call.
        for(RenderPair pair:this.m_listExternalRender)
        {
            if(pair.GetWmeExternalRender() == render)
            {
                nRet = NativeMediaSession.removeAudioDataExternalRender(this.pNativeTrack, pair.GetNativeExternalRender(), pair.GetRenderType().value);
                // Breaking right after removing from the list being iterated stops the for-each
                // loop from advancing and throwing ConcurrentModificationException.
                this.m_listExternalRender.remove(pair);
                pair = null;
                break;
            }
        }
        return 0;
    }

    /**
     * force key frame loss on this track.
     *
     * @return LONG, result of the native call.
     */
    public long forceKeyFrameLost() {

        return NativeMediaSession.forceKeyFrameLost(this.pNativeTrack);
    }

    /**
     * add video effect to the track.
     *
     * @param videoEffect
     *  	WmeVideoEffect, created by MediaSession API
     * @param jbitmap
     * 		bitmap used by the effect
     * @return long : result of the native call.
     */
    public long AddVideoEffect(WmeVideoEffect videoEffect, Bitmap jbitmap)
    {
        return NativeMediaSession.addVideoEffect(this.pNativeTrack, videoEffect, jbitmap);
    }

    /**
     * remove video effect from the track.
     *
     * @param videoEffect
     * 		WmeVideoEffect, target.
     * @return
     * 		long, result of the native call.
     */
    public long RemoveVideoEffect(WmeVideoEffect videoEffect)
    {
        return NativeMediaSession.removeVideoEffect(this.pNativeTrack, videoEffect);
    }

}
