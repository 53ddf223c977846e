package com.daltadex.wseclient;

import android.util.Log;

/**
 * The engine side's log, over android.util.Log. It touches no native code, so static
 * initialisers can use it before any library is loaded.
 */
public class WseLog {
	/**
	 * Same levels as android.util.Log, minus verbose, which this class does not offer.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
