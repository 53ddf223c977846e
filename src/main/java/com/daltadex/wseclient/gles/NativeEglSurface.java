/*
 * Wraps one on-screen EGL surface created through an IGLEgl from an Android Surface. It forwards
 * current-binding, buffer swaps, presentation timestamps and size queries to that IGLEgl along
 * with the held surface handle.
 */
package com.daltadex.wseclient.gles;

import android.opengl.EGL14;
import android.view.Surface;

import com.daltadex.wseclient.WseLog;

public class NativeEglSurface implements IEglSurface 
{
	private static final String TAG = "NativeEglSurface";
	
	private IGLEgl mEgl;
	private NEGLSurface mNEGLSurface = NEGL.EGL_NO_SURFACE;
	private int mWidth = -1;
	private int mHeight = -1;
	
	private Surface mScreenSurface = null;
	
	
	
	public NativeEglSurface(IGLEgl egl, Surface surface){
		mEgl = egl;
		
		mScreenSurface = surface;
		// The IGLEgl must return an NEGLSurface here, or the cast throws ClassCastException.
		mNEGLSurface = (NEGLSurface)mEgl.createOnScreenSurface(surface);
		
		WseLog.d(TAG, "[Honda]Native EGL surface is created");
	}
	
	public void release(){
		// The no-argument makeCurrent runs before the surface is released. The handle is then
		// reset to NEGL.EGL_NO_SURFACE.
		mEgl.makeCurrent();
		mEgl.releaseSurface(mNEGLSurface);
		mNEGLSurface = NEGL.EGL_NO_SURFACE;
		mScreenSurface = null;
	}
	
	public void makeCurrent(){
		mEgl.makeCurrent(mNEGLSurface);
	}
	
	public boolean swapBuffers(){
		return mEgl.swapBuffers(mNEGLSurface);
	}
	
	public void setPresentationTime(long nsecond){
		mEgl.setPresentationTime(mNEGLSurface, nsecond);
	}
	
	/**
	 * The width and height are queried from EGL on each call; they are not cached in mWidth or
	 * mHeight.
	 */
	public int getWidth(){
		return mEgl.querySurface(mNEGLSurface, EGL14.EGL_WIDTH);
	}
	
	public int getHeight(){
		return mEgl.querySurface(mNEGLSurface, EGL14.EGL_HEIGHT);
	}
	
	public Surface getScreenSurface(){
		return mScreenSurface;
	}
}
