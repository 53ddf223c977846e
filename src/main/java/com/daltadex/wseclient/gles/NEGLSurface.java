package com.daltadex.wseclient.gles;

/**
 * A native EGL surface, as NEGL hands it out: the handle is the engine's EGLSurface, 0 for none.
 */
public class NEGLSurface {
	/**
	 * Fixed at construction; 0 is the handle of NEGL.EGL_NO_SURFACE.
	 */
	private final long mHandle;

	public NEGLSurface(long handle) {
		mHandle = handle;
	}

	public long getHandle() {
		return mHandle;
	}
}
