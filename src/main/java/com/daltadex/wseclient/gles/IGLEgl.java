/*
 * An EGL context wrapper whose surfaces are opaque Objects that are handed back to its own
 * methods. NativeEglSurface casts them to NEGLSurface and routes every per-surface operation
 * through this interface.
 */
package com.daltadex.wseclient.gles;

public interface IGLEgl {
    
	void destroySurface(Object surface);
    Object createOnScreenSurface(Object surface);
    Object createOffScreenSurface(int width, int height);
    void releaseSurface(Object surface);

    void makeCurrent();
    void makeCurrent(Object draw_surface);
    void makeCurrent(Object draw_surface, Object read_surface);

    boolean swapBuffers(Object draw_surface);
    void setPresentationTime(Object draw_surface, long nsecond);
    int querySurface(Object draw_surface, int what);

    void release();
}
