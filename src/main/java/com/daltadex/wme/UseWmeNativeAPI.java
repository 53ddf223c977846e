/*
 * Holds a static flag that setUseNativeAPIOnly sets to true. That call also sends the device's
 * Android SDK level and model to NativeMediaSession. isUseNativeAPIOnly logs the flag and returns
 * it.
 */
package com.daltadex.wme;

public class UseWmeNativeAPI {
    //This is modify for native MediaSession mode
    static boolean mUseNativeAPIOnly = false; 
    
    public static void setUseNativeAPIOnly()
    {
        Log.i("MediaSession", "setUseNativeAPIOnly");
        mUseNativeAPIOnly = true;
        
        //set SDK version & ModelName
        NativeMediaSession.setDeviceInformation(0, android.os.Build.VERSION.SDK_INT, android.os.Build.MODEL);
    }
    
    public static boolean isUseNativeAPIOnly()
    {
        Log.i("MediaSession", "isUseNativeAPIOnly, value="+ mUseNativeAPIOnly);
        return mUseNativeAPIOnly;
    }
}
