package com.daltadex.wseclient.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * Wraps an on-screen EGL surface created through IGLEgl, as NativeEglSurface does for NEGL; the
 * cast in the constructor means createOnScreenSurface must return an EGLSurface.
 */
public class Egl14Surface implements IEglSurface {
	private IGLEgl mEgl;
	private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
	private Surface mScreenSurface = null;

	public Egl14Surface(IGLEgl egl, Surface surface) {
		mEgl = egl;
		mScreenSurface = surface;
		// The cast throws ClassCastException with an IGLEgl whose surfaces are not EGLSurface,
		// e.g. GLEglNative with its NEGLSurface.
		mEGLSurface = (EGLSurface) mEgl.createOnScreenSurface(surface);
	}

	public void release() {
		// Nothing is made current first, so the surface is not left bound to this thread when
		// destroyed.
		mEgl.makeCurrent();
		mEgl.releaseSurface(mEGLSurface);
		// From here on, the other methods pass EGL_NO_SURFACE to EGL.
		mEGLSurface = EGL14.EGL_NO_SURFACE;
		mScreenSurface = null;
	}

	public void makeCurrent() {
		mEgl.makeCurrent(mEGLSurface);
	}

	public boolean swapBuffers() {
		return mEgl.swapBuffers(mEGLSurface);
	}

	public void setPresentationTime(long nsecond) {
		mEgl.setPresentationTime(mEGLSurface, nsecond);
	}

	/**
	 * Queried each time, so the value follows resizes of the window.
	 */
	public int getWidth() {
		return mEgl.querySurface(mEGLSurface, EGL14.EGL_WIDTH);
	}

	public int getHeight() {
		return mEgl.querySurface(mEGLSurface, EGL14.EGL_HEIGHT);
	}

	public Surface getScreenSurface() {
		return mScreenSurface;
	}
}
