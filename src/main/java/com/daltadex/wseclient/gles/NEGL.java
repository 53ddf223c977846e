package com.daltadex.wseclient.gles;

import android.view.Surface;

/**
 * The engine's native EGL wrapper, used by GLEglNative where EGL14 is missing (SDK < 17). The
 * egl handle is the engine's display, config and context, made by create; surface handles are
 * native EGLSurfaces.
 */
public class NEGL {
	/**
	 * Handle 0, the value makeCurrent takes for nothing current.
	 */
	public static final NEGLSurface EGL_NO_SURFACE = new NEGLSurface(0);

	/** Returns 0 on failure; sharedContext is a native EGLContext or 0. */
	static native long create(long sharedContext, int flags);
	/**
	 * Frees the display, config and context made by create; the handle must not be used
	 * afterwards.
	 */
	static native void release(long egl);

	/**
	 * Returns 0 on failure; GLEglNative turns that into an exception.
	 */
	static native long createWindowSurface(long egl, Surface surface);
	static native long createPbufferSurface(long egl, int width, int height);
	static native void destroySurface(long egl, long surface);

	/** Surfaces of 0 make nothing current. */
	static native boolean makeCurrent(long egl, long draw, long read);
	static native boolean swapBuffers(long egl, long surface);
	static native void setPresentationTime(long egl, long surface, long nsecond);
	static native int querySurface(long egl, long surface, int what);
}
