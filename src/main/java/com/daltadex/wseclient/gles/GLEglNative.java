/*
 * Implements the same IGLEgl contract on the engine's native NEGL. The constructor takes one
 * native handle, mEgl, and each later call passes it to NEGL together with the surface handle
 * unwrapped from an NEGLSurface. A failed create throws. release() zeroes mEgl, so a second call
 * does nothing.
 */
package com.daltadex.wseclient.gles;

/**
 * IGLEgl over the engine's native EGL (NEGL), for SDK < 17 where android.opengl.EGL14 is missing.
 * Surfaces are NEGLSurface objects.
 */
public class GLEglNative implements IGLEgl {
	private long mEgl;

	/** sharedContext is a Long holding a native EGLContext, or null. */
	public GLEglNative(Object sharedContext, int flags) {
		// A null sharedContext becomes 0; any other object must be a Long, or the cast throws
		// ClassCastException.
		mEgl = NEGL.create(sharedContext == null ? 0 : (Long) sharedContext, flags);
		if (mEgl == 0) {
			throw new RuntimeException("unable to create native EGL");
		}
	}

	public void destroySurface(Object surface) {
		NEGL.destroySurface(mEgl, ((NEGLSurface) surface).getHandle());
	}

	public Object createOnScreenSurface(Object surface) {
		long handle = NEGL.createWindowSurface(mEgl, (android.view.Surface) surface);
		if (handle == 0) {
			throw new RuntimeException("native window surface failed");
		}
		return new NEGLSurface(handle);
	}

	public Object createOffScreenSurface(int width, int height) {
		long handle = NEGL.createPbufferSurface(mEgl, width, height);
		if (handle == 0) {
			throw new RuntimeException("native pbuffer surface failed");
		}
		return new NEGLSurface(handle);
	}

	public void releaseSurface(Object surface) {
		destroySurface(surface);
	}

	/** Makes no surface current. */
	public void makeCurrent() {
		// Both handles are 0, which NEGL documents as making nothing current.
		NEGL.makeCurrent(mEgl, 0, 0);
	}

	public void makeCurrent(Object draw_surface) {
		makeCurrent(draw_surface, draw_surface);
	}

	public void makeCurrent(Object draw_surface, Object read_surface) {
		// Passing NEGL.EGL_NO_SURFACE for both surfaces sends handles of 0, with the same effect
		// as makeCurrent().
		if (!NEGL.makeCurrent(mEgl, ((NEGLSurface) draw_surface).getHandle(), ((NEGLSurface) read_surface).getHandle())) {
			throw new RuntimeException("native eglMakeCurrent failed");
		}
	}

	public boolean swapBuffers(Object draw_surface) {
		return NEGL.swapBuffers(mEgl, ((NEGLSurface) draw_surface).getHandle());
	}

	public void setPresentationTime(Object draw_surface, long nsecond) {
		NEGL.setPresentationTime(mEgl, ((NEGLSurface) draw_surface).getHandle(), nsecond);
	}

	public int querySurface(Object draw_surface, int what) {
		return NEGL.querySurface(mEgl, ((NEGLSurface) draw_surface).getHandle(), what);
	}

	public void release() {
		if (mEgl != 0) {
			NEGL.release(mEgl);
			mEgl = 0;
		}
	}
}
