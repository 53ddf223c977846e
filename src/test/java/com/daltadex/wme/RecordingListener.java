/*
 * Builds a dynamic proxy of MediaConnectionListener that sends every callback to invoke. Tests can
 * then assert on the ordered list of calls and on the thread that made the last one.
 */
package com.daltadex.wme;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A MediaConnectionListener that records each callback as "name[args]" (a size as "WxH"), keeps
 * the tracks from onMediaReady and the last SDP from onSDPReady, and can print each callback.
 */
class RecordingListener implements InvocationHandler {
    /**
     * Copy-on-write lists and volatile fields let the test thread read what callbacks on another
     * thread wrote.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<MediaTrack> tracks = new CopyOnWriteArrayList<>();
    volatile String sdp;
    volatile Thread lastThread;
    private final boolean print;

    RecordingListener(boolean print) {
        this.print = print;
    }

    MediaConnection.MediaConnectionListener listener() {
        return (MediaConnection.MediaConnectionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MediaConnection.MediaConnectionListener.class}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // The arguments are cloned so that replacing a size with its "WxH" text leaves the real
        // objects in args. The onMediaReady and onSDPReady branches below still read from args.
        Object[] shown = args == null ? null : args.clone();
        for (int i = 0; shown != null && i < shown.length; i++) {
            if (shown[i] instanceof MediaConnection.WmeVideoSizeInfo) {
                MediaConnection.WmeVideoSizeInfo size = (MediaConnection.WmeVideoSizeInfo) shown[i];
                // For example, a 640 by 360 size is recorded as "640x360".
                shown[i] = size.GetWidth() + "x" + size.GetHeight();
            }
        }
        String call = method.getName() + Arrays.toString(shown);
        calls.add(call);
        lastThread = Thread.currentThread();
        if (print) System.out.println("  listener: " + call);
        if (method.getName().equals("onMediaReady")) tracks.add((MediaTrack) args[3]);
        if (method.getName().equals("onSDPReady")) sdp = (String) args[1];
        // Methods returning int get 0, since a null result could not be unboxed to int; all others
        // get null.
        return method.getReturnType() == int.class ? 0 : null;
    }
}
