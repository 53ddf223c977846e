package com.daltadex.wme;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;

import java.io.File;

/*---------------------
MediaSession APIs
---------------------*/

public class NativeMediaSession {
    /**
     * Set only by SetContext; the static initializer resets it to null after the libraries load.
     */
    private static Context mContext;
    public static void dummy() { }

    public static native void onNativeRun();

    public static native String getVersion();

    public static native long createMediaConnection(MediaConnection mediaConn);

    public static native long addMedia(long connectionRef, int type, int direction, int trackCount, String name);

    public static native long attachRender(long trackRef, View view);

    public static native long detachRender(long trackRef, View view);

    public static native long updateRender(long trackRef, View view);

    public static native long startTrack(long trackRef, boolean bMuted, int type, int direction, long pConn);

    public static native long createOffer(long connRef);

    public static native long createAnswer(long connRef);

    public static native WmeSdpParsedInfo[] setReceivedSDP(long ref, int direction, String sdpInfo);

    public static native long stopTrack(long ref, int type, int direction, long pConn);

    public static native long destroyTrack(long ref);

    public static native long destroyMediaConnection(long ref);

    public static native long muteTrack(long ref);

    public static native long unmuteTrack(long ref);

    public static native long setTrackVolume(long trackRef, int volume);

    public static native int getTrackVolume(long trackRef);

    public static native long muteWithAvatar(long trackRef, boolean mute, Bitmap bitmap);

    public static native long setTCAECEnabled(boolean enabled);

    public static native int subscribe(long ref, int ssrc, int subtype, int direction, int priority, int grouping, boolean bDuplicate, int audPairingInfo);

    public static native int subscribe2(long ref, int ssrc, int subtype, int direction, int priority, int grouping, int maxFS, int maxFPS, int maxDPB, int maxBR, boolean bDuplicate, int audPairingInfo);

    public static native long unsubscribe(long ref, int ssrc, int direction);

    public static native MediaStatistics.AudioStatistics getAudioStatistics(long ref, int direction);

    public static native MediaStatistics.VideoStatistics getVideoStatistics(long ref, int direction);

    public static native MediaStatistics.SharingStatistics getSharingStatistics(long ref, int direction);

    public static native String getSharingStatisticsJSON(long ref, int direction);

    public static native SyncStatistics getSyncStatistics(long ref, int direction);

    public static native int getNetworkIndex(long ref, int trackType);

    public static native long setGlobalNetworkNotificationParam(long connectionRef, int key0N1G2T, int checkInterval, long info);

    public static native String getParameters(long ref, long parametersRef);

    public static native long setParameters(long ref, long parametersRef, String jsonParameters);

    public static native int getDeviceNum(MediaConnection.MediaType mediaType, DeviceManager.FlowType flowType);

    public static native DeviceManager.MediaDevice getMediaDevice(int index, MediaConnection.MediaType mediaType, DeviceManager.FlowType flowType);

    public static native long openDevice(DeviceManager.FlowType flowType, String jbstrDeviceName, IWmeExternalRender jExternalRen, WmeAudioRawFormat jRawFormat);

    public static native long closeDevice(DeviceManager.FlowType flowType, String sUniqueName, long deviceRef);

    public static native long AudioDeviceNotification(long trackRef, String NotifiType, int deviceValue, int moreValue);

    public static native long setCaptureDevice(long trackRef, String sUniqueName);

    public static native long setRenderMode(long trackRef, String renderMode);

    public static native long setAudioOutType(long trackRef, String DisplayName);

    public static native long requestVideo(long trackRef, int type, int priority, int grouping, boolean bDuplicate);

    public static native long requestVideo2(long trackRef, int uMaxFS, int uMaxFPS, int uBitrate, int uMaxDPB, int uMaxMBPS, int priority, int grouping, boolean bDuplicate);

    public static native long requestVideo3(long trackRef,  int type);

    public static native int getMediaStatus(long trackRef);

    public static native MediaStatistics.VideoStats getVideoTrackStatistics(long trackRef);

    public static native long SetScreenSharingID(long ref, String id);

    public static void setTraceMask(NativeMediaSession.TraceLevelMask mask) {
        Log.v("NativeMediaSession", "setTraceMask, mask=" + mask);
        setTraceMask(mask.value());

    }

    /**
     * Defines trace levels for MediaSession
     */
    public static enum TraceLevelMask {
        /** Used to print errors */
        TRACE_LEVEL_MASK_ERROR(0),

        /** Used to print warnings */
        TRACE_LEVEL_MASK_WARNING (1),

        /** Used to print general information */
        TRACE_LEVEL_MASK_INFO  (2),

        /** Used to print detail information */
        TRACE_LEVEL_MASK_DEBUG(3),

        /** Used to print very detail information */
        TRACE_LEVEL_MASK_DETAIL(4),
        /**
         * As an int, 0xFFFFFFFF is -1. Passed to setTraceMask(long), it widens to -1L (all 64 bits
         * set), not 4294967295.
         */
        TRACE_LEVEL_MASK_NOTRACE(0xFFFFFFFF);

        private TraceLevelMask(int value){
            this.value = value;
        }

        public int value() {
            return this.value;
        }
        private int value;
    }

    public enum TraceServerOptionMask {
        WmeStunTrace_NoOption(0),
        WmeStunTrace_IncreaseStunPingPeriod(1);

        private TraceServerOptionMask(int value){
            this.value = value;
        }

        public int value() {
            return this.value;
        }
        private int value;
    }

    /**
     * Instance field; every API shown here is static.
     */
    private int mMode = -1;

    public static native void setTraceMask(long traceMask);

    public static native void setLibPath(String path);

    /**
     * Init mini dump, if crash happen, a minidump file (.dmp) will be generated.
     * @param dumpPath: path of dump file.
     */
    public static native void initMiniDump(String dumpPath);

    public static native void initWME();

    public static native void unInitWME();

    public static native long[] getCSI(long ref);

    public static native long getVID(long ref);

    public static native void stopMediaConnection(long ref);

    public static native String MediaSessionNativeCall(String param);

    public static native long updateMedia(long ref, int type, int direction);

    public static native void startThreadManager();

    public static native void setDeviceInformation(long ref, float fPixelDensity, String sCPUs);

    public static native long startMediaLogging(long connectionRef, long reserved);

    public static native long stopMediaLogging(long connectionRef);

    public static native MediaStatistics.CpuUsage getCpuUsage(long ref);

    public static native MediaStatistics.MemoryUsage getMemoryUsage(long ref);

    public static native MediaStatistics.AggregateNetworkMetricStats getNetworkMetrics(long ref);

    public static native String getMediaSessionMetrics(long ref);

    public static native String getMediaSessionMetricsForSAP(long ref);

    public static native void setCurrentSSID(String ssid);

    public static native int convertFrequencyToChannel(int frequency);

    public static native int getRecordAdjacentAPIndex(int channel, int ssid_size, int ssidhash_size);

    public static native int convertRssiToStrength(int rssi);

    public static native int checkWifiChannelBand(int frequency);

    /**
     * Granular Audio Engine Interface:
     * to create media engine.
     */
    public static native void createMediaEngine();
    /**
     * Granular Audio Engine Interface:
     * to release media engine.
     */
    public static native void releaseMediaEngine();
    /**
     * Granular Audio Engine Interface:
     * add a external render, which will provide playback data to application.
     *
     * @param: ref, native track reference.
     * @param: render(IWmeExternalRender), external render.
     *
     * @return: native reference of the added render, 0 for failure.
     */
    public static native long addExternalRender(long ref, IWmeExternalRender render);

    /**
     * Granular Audio Engine Interface:
     * add a external render, which will provide audio data to application.
     *
     * @param: ref, native track reference.
     * @param: render(IWmeExternalRender), external render.
     * @param: renderType(int), 0 for CaptureFromHardware,1 for CaptureBeforeEncode,2 for PlaybackToHardware.
     * @return native reference of the added render, 0 for failure.
     */
    public static native long addAudioDataExternalRender(long ref, IWmeExternalRender render, int renderType);

    /**
     * Granular Audio Engine Interface:
     * remove an audio data external render.
     *
     * @param: ref, native track reference.
     * @param: nativeAddr(long), native reference of the render, as returned by addAudioDataExternalRender.
     * @param: renderType(int), 0 for CaptureFromHardware,1 for CaptureBeforeEncode,2 for PlaybackToHardware.
     */
    public static native long removeAudioDataExternalRender(long ref, long nativeAddr, int renderType);
    /**
     * Granular Audio Engine Interface:
     * remove a external render.
     *
     * @param: ref, native track reference.
     * @param: render(long), external render object(reference).
     */
    public static native long removeExternalRender(long ref, long render);

    public static native long setAudioMultiDeviceEnabled(boolean en);

    /**
     * Set application context.
     *
     * @param context
     *      android context
     */
    public static void SetContext(Context context){
        mContext = context;
        Log.i("MediaSession", "SetContext");
    }

    /**
     * get application context.
     *
     * @param none
     * @return android context
     */
    public static Context getContext() {
        return mContext;
    }

    public static native void setStunTraceSink(StunTrace stunTrace);

    public static native void setTraceServerSink(TraceServer server);

    /**
     * start a TraceServer service.
     *
     * @param   removeServiceIP the server IP
     *          uPort: the port to use
     */
    public static native long startTraceServer(String removeServiceIP, int uPort);

    /**
     * stop a TraceServer service.
     *
     * @param   none
     */
    public static native long stopTraceServer();

    public static native long SetTraceServerOption(int option);

    /**
     * Set username and password to be used by the proxy.
     *
     * @param username:
     *        password:
     */
    public static native int setProxyUsernamePassword(String username, String password);
    public static native void reloadProxy();

    /**
     * Set call id for proximity.
     *
     * @param callId:
     */
    public static native long setProximityCallId(MediaProximity proximity, long callId);

    /**
     * start proximity service
     *
     * @param pProximity: MediaProximity Object.
     */
    public static long startProximity (MediaProximity pProximity) {

        Log.i("NativeMediaSession", "startProximity");

        // Puts the system audio mode and the native mode to 0, the Android normal mode, before
        // proximity starts. mAudioModeForVoIP is not changed, so the stop calls can restore the
        // mode set earlier.
        if( mContext != null)
        {
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            setAudioModeEx(AudioManager.MODE_NORMAL);
        }
        else
        {
            Log.i("NativeMediaSession", "startProximity, mContext is null");
        }

        // Native proximity starts even without a context; only the audio-mode reset is skipped.
        return startProximityEx(pProximity);
    }

    /**
     * start proximity RZSS service
     *
     * @param pProximity: MediaProximity Object.
     */
    public static long startProximityRZSS (MediaProximity pProximity) {

        Log.i("NativeMediaSession", "startProximityRZSS");

        if( mContext != null)
        {
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            setAudioModeEx(AudioManager.MODE_NORMAL);
        }
        else
        {
            Log.i("NativeMediaSession", "startProximityRZSS, mContext is null");
        }

        return startProximityRZSSEx(pProximity);
    }

    /**
     * The last mode passed to setAudioMode, or -1 when none has been set yet.
     */
    private static int mAudioModeForVoIP;

    /**
     * stop proximity service
     *
     */
    public static long stopProximity () {
        long ret = stopProximityEx();
        // -1 means setAudioMode was never called, so there is no mode to restore.
        if (mAudioModeForVoIP != -1) {
            setAudioMode(mAudioModeForVoIP);
        }

        return ret;
    }

    /**
     * stop proximity RZSS service
     *
     */
    public static long stopProximityRZSS () {
        long ret = stopProximityRZSSEx();
        if (mAudioModeForVoIP != -1) {
            setAudioMode(mAudioModeForVoIP);
        }

        return ret;
    }

    /**
     * start proximity service
     *
     * @param proximity: MediaProximity Object.
     */
    public static native long startProximityEx (MediaProximity proximity);

    /**
     * start proximity RZSS service
     *
     * @param proximity: MediaProximity Object.
     */
    public static native long startProximityRZSSEx (MediaProximity proximity);

    /**
     * stop proximity service
     *
     */
    public static native long stopProximityEx();

    /**
     * stop proximity RZSS service
     *
     */
    public static native long stopProximityRZSSEx();

    public static native long addObservedCSI(long connRef, long trackRef, String jidRef, int noAudioTrack);

    public static native long getAssertionsCount();

    public static native long getTempLogsCount();

    public static native long getMediaConnectionCallID(long ref);

    public static native long startSDPRenegotiation(long ref);

    public static native long getSDPStatus(long ref);

    /**
     * Create a custom WME Video effect
     * @return A native WmeVideoEffect reference to be used in other APIs
     */
    public static native long createVideoEffect (int effectType);

    /**
     * Destroys a custom WME Video effect
     * @param effectRef Native reference of the effect to be destroyed
     * @return status
     */
    public static native long destroyVideoEffect (long effectRef);

    /**
     * Start stun trace
     *
     * @param sip stun server ip address
     *        uport stun server port
     *        bShowIP specify whether show ip address of call subnet
     */
    public static native long startStunTrace(String sip, int uport, boolean bShowIP);

    public static native long forceKeyFrameLost(long ref);

    /**
     * Check whether the server used in the last stun trace is usable
     */
    public static native long isLastTraceServerUsable();

    /**
     * Override the port range used by the TraceServer
     * 
     * @param minPort range minimum
     * @param maxPort range maximum
     * @return
     */
    public static native long setTraceServerPortRange(int minPort, int maxPort);

    public static native long addVideoEffect (long ref, WmeVideoEffect videoEffect, Bitmap bitmap);

    public static native long removeVideoEffect (long ref, WmeVideoEffect videoEffect);

    public static native int getEffectType (long videoEffect);

    /**
     * Records the mode before the native call so the proximity stop calls can restore it.
     */
    public static int setAudioMode(int mode) {
        Log.i("NativeMediaSession", "setAudioMode to " + String.valueOf(mode));
        if( mContext != null)
        {
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(mode);
        }
        else
        {
            Log.i("NativeMediaSession", "setAudioMode, mContext is null");
        }
        // Recorded even when there is no context and the system mode was left unchanged.
        mAudioModeForVoIP = mode;
        return setAudioModeEx(mode);
    }

    public static native int setAudioModeEx(int mode);

    /**
     * Runs once when the class is first used, before any native method here can be called.
     */
    static
    {
        // Libraries load in this order, so a library that others link against should stay ahead of
        // them.
        String[] moduleNames = new String[] {
                "c++_shared",
                "util",
                "wtp",
                "wqos",
                "srtp",
                "wrtp",
                "openh264",
                "wmeutil",
                "wsertp",
                "wseclient",
                "audioengine",
                "appshare",
                "wmeclient",
                "sdp",
                "mediasession"
        };

        try {
            // With no configured path, each library is looked up by name on the default library
            // path.
            if(null == MediaSessionAPI.INSTANCE || null == MediaSessionAPI.INSTANCE.getLibPath()) {
                for (String name : moduleNames) {
                    System.loadLibrary(name);
                }
            }
            else
            {
                String libPath = MediaSessionAPI.INSTANCE.getLibPath();
                for (String name : moduleNames) {
                    // Builds the path as <libPath>/lib<name>.so; for example, "sdp" becomes
                    // <libPath>/libsdp.so.
                    String path = libPath + File.separator + "lib" + name + ".so";
                    Log.i("MediaSession", "Loading: " + path);
                    try {
                        System.load(path);
                    }
                    catch(UnsatisfiedLinkError e) {
                        Log.e("MediaSession", "load library in specified path failed, fall back to system default path.");
                        // The fallback is per library, so one load can mix custom-path and
                        // default-path libraries. If this load also fails, the outer catch stops
                        // the remaining loads.
                        System.loadLibrary(name);
                    }
                }
            }
            Log.i("MediaSession", "Native libraries have been loaded successfully.");

            if(!UseWmeNativeAPI.isUseNativeAPIOnly()){
            }

        } catch (UnsatisfiedLinkError e) {
            // The failure is logged and reported, not thrown; later native calls in this class
            // will then fail at call time.
            Log.w("MediaSession", "Failed to load native library: " + e.toString());
            if(null != MediaSessionAPI.INSTANCE) {
                MediaSessionAPI.INSTANCE.setLoadFailure();
            }
        }

        // Runs whether or not loading succeeded.
        mContext = null;
        mAudioModeForVoIP = -1;
    }
}
