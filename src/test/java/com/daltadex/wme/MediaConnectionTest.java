package com.daltadex.wme;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaConnectionTest {
    @Before
    public void init() {
        MediaSessionAPI.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aNewConnectionStartsTheEngineAndIsDestroyed() {
        MediaConnection conn = new MediaConnection();
        assertNotNull(conn);
        shadowOf(Looper.getMainLooper()).idle();
        conn.destroy();
    }
}
