package com.daltadex.wseclient.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * IGLEgl over android.opengl.EGL14: one display, one RGBA8888 GLES 2 config and one context,
 * shared with sharedContext (an EGLContext) when that is given. Surfaces are EGLSurface objects.
 */
public class GLEgl14 implements IGLEgl {
	/** The config can feed a MediaCodec input surface (EGL_RECORDABLE_ANDROID). */
	private static final int FLAG_RECORDABLE = 0x01;

	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
	private EGLConfig mConfig = null;

	public GLEgl14(Object sharedContext, int flags) {
		EGLContext shared = sharedContext == null ? EGL14.EGL_NO_CONTEXT : (EGLContext) sharedContext;
		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("unable to get EGL14 display");
		}
		int[] version = new int[2];
		if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1)) {
			throw new RuntimeException("unable to initialize EGL14");
		}
		int[] attribs = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				(flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
				EGL14.EGL_NONE
		};
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1) {
			throw new RuntimeException("unable to find a RGBA8888 ES2 EGL config");
		}
		mConfig = configs[0];
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		mContext = EGL14.eglCreateContext(mDisplay, mConfig, shared, contextAttribs, 0);
		checkEglError("eglCreateContext");
	}

	public void destroySurface(Object surface) {
		EGL14.eglDestroySurface(mDisplay, (EGLSurface) surface);
	}

	public Object createOnScreenSurface(Object surface) {
		int[] attribs = { EGL14.EGL_NONE };
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, surface, attribs, 0);
		checkEglError("eglCreateWindowSurface");
		if (eglSurface == null) {
			throw new RuntimeException("window surface is null");
		}
		return eglSurface;
	}

	public Object createOffScreenSurface(int width, int height) {
		int[] attribs = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
		EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(mDisplay, mConfig, attribs, 0);
		checkEglError("eglCreatePbufferSurface");
		if (eglSurface == null) {
			throw new RuntimeException("pbuffer surface is null");
		}
		return eglSurface;
	}

	public void releaseSurface(Object surface) {
		destroySurface(surface);
	}

	/** Makes no surface and no context current. */
	public void makeCurrent() {
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
	}

	public void makeCurrent(Object draw_surface) {
		makeCurrent(draw_surface, draw_surface);
	}

	public void makeCurrent(Object draw_surface, Object read_surface) {
		if (!EGL14.eglMakeCurrent(mDisplay, (EGLSurface) draw_surface, (EGLSurface) read_surface, mContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	public boolean swapBuffers(Object draw_surface) {
		return EGL14.eglSwapBuffers(mDisplay, (EGLSurface) draw_surface);
	}

	public void setPresentationTime(Object draw_surface, long nsecond) {
		EGLExt.eglPresentationTimeANDROID(mDisplay, (EGLSurface) draw_surface, nsecond);
	}

	public int querySurface(Object draw_surface, int what) {
		int[] value = new int[1];
		EGL14.eglQuerySurface(mDisplay, (EGLSurface) draw_surface, what, value, 0);
		return value[0];
	}

	public void release() {
		if (mDisplay != EGL14.EGL_NO_DISPLAY) {
			makeCurrent();
			EGL14.eglDestroyContext(mDisplay, mContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(mDisplay);
		}
		mDisplay = EGL14.EGL_NO_DISPLAY;
		mContext = EGL14.EGL_NO_CONTEXT;
		mConfig = null;
	}

	private static void checkEglError(String op) {
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(op + ": EGL error 0x" + Integer.toHexString(error));
		}
	}
}
