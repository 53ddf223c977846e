package com.daltadex.wseclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.daltadex.wseclient.grafika.GLRenderEntity;

/**
 * The view an app hands to MediaTrack.addRenderWindow. It is a plain SurfaceView: the library
 * puts its own EGL window surface on its holder's Surface, drawn either by the decoder's render
 * entity (set through _setRender) or by GLWindowsServer.
 */
public class WseSurfaceView extends SurfaceView {
	/** Receives a snapshot of the frame on show. */
	public interface FrameSaved {
		void Done(Bitmap bmp);
	}

	private GLRenderEntity mRender = null;
	private boolean mUseGLWindowsServer = false;

	public WseSurfaceView(Context context) {
		super(context);
	}

	/**
	 * The two-argument constructor is the one used when the view is inflated from a layout.
	 */
	public WseSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The renderer that draws the app's own GL content over the video, called on the render
	 * thread after the video is drawn. This view has none; a subclass that draws returns its own.
	 */
	public GLSurfaceView.Renderer getRenderer() {
		// Null means nothing of the app's own is drawn over the video.
		return null;
	}

	/** The decoder's render entity while one draws into this view, else null. */
	public void _setRender(GLRenderEntity render) {
		mRender = render;
	}

	/** Set while GLWindowsServer, not a decoder render, draws into this view. */
	public void _setUseGLWindowsServer(boolean use) {
		// Together with _setRender, this records which of the two drawing paths draws into the
		// view.
		mUseGLWindowsServer = use;
	}
}
