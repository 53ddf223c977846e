package com.daltadex.wme;

import android.content.Context;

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
    }
}
