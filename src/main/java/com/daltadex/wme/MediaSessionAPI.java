/*
 * Holds a lazily created static instance that records the app's native library directory and gates
 * native calls on a load-failure flag. init creates the instance and passes the context to
 * NativeMediaSession on the first call only. After setLoadFailure, the trace, minidump and version
 * methods skip native code, and version returns a fixed marker string instead.
 */
package com.daltadex.wme;

import android.content.Context;
import android.media.AudioManager;

public class MediaSessionAPI {
    public enum TraceLevelMask {
        TRACE_LEVEL_MASK_ERROR    (0),    /**< Only error trace*/
        TRACE_LEVEL_MASK_WARNING (1),     /**< Error and warning trace*/
        TRACE_LEVEL_MASK_INFO    (2),     /**< Error, warning, and info trace*/
        TRACE_LEVEL_MASK_DEBUG   (3),     /**< Error, warning, info, and debug trace*/
        TRACE_LEVEL_MASK_DETAIL  (4),     /**< Error, warning, info, and detail trace*/
        /**
         * The -1 value turns tracing off; setTraceMask sends value() to native code as is.
         */
        TRACE_LEVEL_MASK_NOTRACE (-1);    /**< No any trace*/

        private int value;
        TraceLevelMask(int value) {
            this.value = value;
        }
        public int value() {
            return value;
        }
    }
    public static MediaSessionAPI INSTANCE = null;

    public String getLibPath()
    {
        return library_path;
    }
    private String library_path;
    /**
     * Returns null for a null context, or when reading the directory throws, in which case the
     * error is logged.
     */
    private String getSharedLibPath(Context context) {
        if (context == null) {
            return null;
        }else {
            try {
                return context.getApplicationInfo().nativeLibraryDir;
            } catch (Exception e) {
                Log.e("MediaSession", "getNativeLibPath"+e.toString());
                return null;
            }
        }
    }
    /**
     * Later calls do nothing, so a different context passed afterwards is ignored; INSTANCE stays
     * null until this first runs.
     */
    public static synchronized void init(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new MediaSessionAPI(context);
            NativeMediaSession.SetContext(context);
        }
    }
    private boolean mLoadFailure = false;

    public void initMiniDump(String sPath) {
        if (!mLoadFailure) {
            NativeMediaSession.initMiniDump(sPath);
        }
    }
    public void setTraceMask(TraceLevelMask mask) {
        if (!mLoadFailure) {
            NativeMediaSession.setTraceMask(mask.value());
        }
    }

    /**
     * audio effect configuration
     */
    public static synchronized int enableAudioEnhancement(boolean enable) {
        // Unlike the other native calls here, this one skips the load-failure check and needs no
        // instance.
        if (enable) {
            return NativeMediaSession.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);

        }else{
            return NativeMediaSession.setAudioMode(AudioManager.MODE_NORMAL);

        }
    }
    
    public String version() {
        if (!mLoadFailure) {
            return NativeMediaSession.getVersion();
        } else {
            return "wme-load-failure";
        }
    }
    public void setLoadFailure() {
        mLoadFailure = true;
    }
    public boolean IsNativeLoaded()
    {
        return !mLoadFailure;
    }
    private MediaSessionAPI(Context context) {
        library_path = getSharedLibPath(context);

    }
}
