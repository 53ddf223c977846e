/*
 * Checks, under Robolectric, how the engine draws into a WseSurfaceView through LeJNI: attaching a
 * view under a window id lets drawProxy render into it until deattachSurfaceViewProxy ends that.
 * The first test follows one view from attach to detach, comparing the app renderer's call counts
 * with the lines the engine prints to System.out, captured by HostVideo.engineLines. The second
 * holds the GL server's queue on a latch, so a size change on one view and the detach of another
 * are both pending at once, then checks that the size change still reaches its renderer.
 */
package com.daltadex.wseclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import com.daltadex.wseclient.grafika.GLWindowsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class GLWindowsServerTest {
    @Test
    public void theEngineDrawsIntoAnAttachedViewUntilItIsDetached() throws Exception {
        HostVideo.setUp(RuntimeEnvironment.getApplication());
        HostVideo.ShownView view = new HostVideo.ShownView(RuntimeEnvironment.getApplication(), 640, 360);

        String engine = HostVideo.engineLines(() -> {
            assertEquals(0, LeJNI.attachSurfaceViewProxy(view, 0x2201));
            // Attaching the same view under the same id a second time is refused with -1.
            assertEquals(-1, LeJNI.attachSurfaceViewProxy(view, 0x2201));
            assertEquals(0, LeJNI.drawProxy(0x2201));
            assertEquals(0, LeJNI.drawProxy(0x2201));
            GLWindowsServer.instance().notifyGLThread();
            assertEquals(0, LeJNI.deattachSurfaceViewProxy(view, 0x2201, false));
            return null;
        });

        // Created once, sized from the 640x360 layout, and drawn once for each of the two
        // drawProxy calls above.
        assertEquals("renderer: created 1, size 640x360, frames drawn 2", view.renderer.toString());
        // Once the view is detached, its id no longer draws and drawProxy returns -1.
        assertEquals(-1, LeJNI.drawProxy(0x2201));
        // Detaching also removes every callback the engine put on the view's holder.
        assertTrue(view.holder.getCallbacks().isEmpty());
        view.hide();
        // The engine prints the window id in decimal: 0x2201 is 8705.
        assertTrue(engine, engine.contains("render window 8705 is 640x360"));
        assertTrue(engine, engine.contains("render window 8705 destroyed after 2 draws"));
        assertTrue(engine, engine.contains("render window 8705 detached"));
    }

    @Test
    public void detachingOneViewLeavesAnotherViewsPendingSizeChange() throws Exception {
        HostVideo.setUp(RuntimeEnvironment.getApplication());
        HostVideo.ShownView one = new HostVideo.ShownView(RuntimeEnvironment.getApplication(), 640, 360);
        HostVideo.ShownView other = new HostVideo.ShownView(RuntimeEnvironment.getApplication(), 640, 360);
        assertEquals(0, LeJNI.attachSurfaceViewProxy(one, 0x2202));
        assertEquals(0, LeJNI.attachSurfaceViewProxy(other, 0x2203));
        CountDownLatch busy = new CountDownLatch(1);
        // This task blocks the server until busy is counted down, so every event queued behind it
        // waits.
        GLWindowsServer.instance().queueEvent(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        String engine = HostVideo.engineLines(() -> {
            // While the server is busy, the other view's surface changes size, then the first view is detached.
            Thread resize = waiting(() -> other.holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 180));
            Thread detach = waiting(() -> LeJNI.deattachSurfaceViewProxy(one, 0x2202, false));
            // Releasing the server lets it handle the detach and the size change queued behind the
            // blocked task.
            busy.countDown();
            detach.join(5000);
            resize.join(5000);
            // A resize thread still alive here would mean that detaching the first view dropped or
            // stalled the other view's pending size change.
            assertFalse("the size change is still waited for", resize.isAlive());
            return null;
        });

        assertEquals("renderer: created 1, size 320x180, frames drawn 0", other.renderer.toString());
        assertTrue(engine, engine.contains("render window 8706 destroyed"));
        assertTrue(engine, engine.contains("render window 8707 is 320x180"));
        assertEquals(0, LeJNI.deattachSurfaceViewProxy(other, 0x2203, false));
        one.hide();
        other.hide();
    }

    /** Starts action on a thread of its own, and returns once that thread waits. */
    private static Thread waiting(Runnable action) throws InterruptedException {
        Thread thread = new Thread(action);
        thread.setDaemon(true);
        thread.start();
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        return thread;
    }
}
