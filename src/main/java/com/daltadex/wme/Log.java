package com.daltadex.wme;

/**
 * The library's log, over android.util.Log. It touches no native code, so NativeMediaSession's
 * static block can use it before any library is loaded.
 */
public class Log {
    /**
     * Each method hands tag and msg unchanged to the matching android.util.Log level, so filtering
     * by tag works as for platform logs.
     */
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
