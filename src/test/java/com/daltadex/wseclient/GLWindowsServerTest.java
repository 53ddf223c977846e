package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltadex.wseclient.grafika.GLWindowsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLWindowsServerTest {
    @Test
    public void theEngineDrawsIntoAnAttachedViewUntilItIsDetached() throws Exception {
        HostVideo.setUp(RuntimeEnvironment.getApplication());
        HostVideo.ShownView view = new HostVideo.ShownView(RuntimeEnvironment.getApplication(), 640, 360);

        String engine = HostVideo.engineLines(() -> {
            assertEquals(0, LeJNI.attachSurfaceViewProxy(view, 0x2201));
            assertEquals(-1, LeJNI.attachSurfaceViewProxy(view, 0x2201));
            assertEquals(0, LeJNI.drawProxy(0x2201));
            assertEquals(0, LeJNI.drawProxy(0x2201));
            GLWindowsServer.instance().notifyGLThread();
            assertEquals(0, LeJNI.deattachSurfaceViewProxy(view, 0x2201, false));
            return null;
        });

        assertEquals("renderer: created 1, size 640x360, frames drawn 2", view.renderer.toString());
        assertEquals(-1, LeJNI.drawProxy(0x2201));
        assertTrue(view.holder.getCallbacks().isEmpty());
        view.hide();
        assertTrue(engine, engine.contains("render window 8705 is 640x360"));
        assertTrue(engine, engine.contains("render window 8705 destroyed after 2 draws"));
        assertTrue(engine, engine.contains("render window 8705 detached"));
    }
}
