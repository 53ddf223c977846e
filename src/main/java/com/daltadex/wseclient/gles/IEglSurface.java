/*
 * A drawable EGL surface that can be made current, presents frames, reports its size and is
 * released.
 */
package com.daltadex.wseclient.gles;

import android.view.Surface;

public interface IEglSurface 
{
	void release();
	void makeCurrent();
	boolean swapBuffers();
	void setPresentationTime(long nsecond);
	int getWidth();
	int getHeight();
	
	Surface getScreenSurface();
}
