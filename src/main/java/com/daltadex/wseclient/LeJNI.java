/*
 * Bridges Java and native code for video processing, encoded-frame delivery, status queries and
 * OpenGL rendering. Two static handles drive it. mVPobject, set by setVP, is passed to the crop,
 * downsample and destroy natives. mNativeHandle, set by setNativeHandle, gates delivery of encoded
 * frames and capture-size updates. Because both handles are static, every instance and caller
 * shares them. Surface attach, detach and draw calls go to the GLWindowsServer singleton, and
 * status queries read integer health values from StatusController.
 */
package com.daltadex.wseclient;

import com.daltadex.wseclient.grafika.GLRenderEntity;
import com.daltadex.wseclient.grafika.GLWindowsServer;

public class LeJNI implements SvcCaptureCallback {
	/**
	 * Stays 0 until setVP is called, and the crop and downsample wrappers pass whatever value it
	 * holds, so setVP must come first.
	 */
	private static long mVPobject = 0;
	
	public static void setVP(long vp) {
		mVPobject = vp;
	}
	public static native long createVideoProcess();
	
	/**
	 * Passes the stored handle but leaves mVPobject set, so later wrapper calls still send the
	 * same value.
	 */
	public static void destroyVideoProcess() {
		destroyVideoProcess(mVPobject);
	}
	private static native void destroyVideoProcess(long vp);

	public static int videoCrop( 
			byte[] src,
			int src_length, 
			int src_width, 
			int src_height, 
			int src_y_stride, 
			int src_uv_stride, 
			int src_format, 
			byte[] dst,
			int dst_length, 
			int dst_width, 
			int dst_height, 
			int dst_format,
			int rotation) {
		// Forwards every argument unchanged with the shared mVPobject handle put first; the return
		// code comes straight from native code.
		return neonVideoCrop(mVPobject, src, src_length, src_width, src_height, src_y_stride, src_uv_stride, src_format, dst, dst_length, dst_width, dst_height, dst_format, rotation);
	}
	
	private static native int neonVideoCrop(
			long vp,
			byte[] src,
			int srcLength, 
			int srcWidth, 
			int srcHeight, 
			int srcYStride, 
			int srcUvStride, 
			int srcFormat, 
			byte[] dst,
			int dstLength, 
			int dstWidth, 
			int dstHeight, 
			int dstFormat,
			int rotation);
	
	
	public static int videoDownsample( 
			int format, 
			byte[] src,
			int src_length, 
			int src_width, 
			int src_height, 			
			byte[] dst,
			int dst_length, 
			int dst_width, 
			int dst_height) {
		return neonVideoDownsample(mVPobject, format, src, src_length, src_width, src_height, dst, dst_length, dst_width, dst_height);
	}
	
	private static native int neonVideoDownsample(
			long vp,
			int format, 
			byte[] src,
			int srcLength, 
			int srcWidth, 
			int srcHeight, 
			byte[] dst,
			int dstLength, 
			int dstWidth, 
			int dstHeight);

	/**
	 * A value of 0 means no native receiver; while it is 0, encoded frames and resolution updates
	 * are dropped silently.
	 */
	private static int mNativeHandle = 0;
	public static void setNativeHandle(int nh) {
		mNativeHandle = nh;
	}
	@Override
	public void onSvcEncoded(SvcEncodeOutputParam out) {
		// Encoded output reaches native code only through this callback; the raw-frame callback
		// below ignores its frames.
		if (mNativeHandle != 0)
			onReceiveSvcFrame(mNativeHandle, out);
	}
	@Override
	public void onRawFrameCaptured(VideoBufferInfo buffer, int rotation) {
		// do nothing
	}

	private static native void onReceiveSvcFrame(int nativeHandle, SvcEncodeOutputParam out);
	private static native void onReceiveRawFrame(int nativeHandle, byte[] data, int length, int width, int height, int stride, int format);

	
	// Status Controller related
	public static int statuscontroller_healthstatus_queryencoderesolution() {
		// Each status query maps one health-status key to its current integer value in
		// StatusController.
		return StatusController.instance().queryIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION);
	}
	
	public static int statuscontroller_healthstatus_queryencodefps() {
		return StatusController.instance().queryIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE);
	}
	
	public static int statuscontroller_healthstatus_queryencodebps() {
		return StatusController.instance().queryIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE);
	}
	
	public static int statuscontroller_healthstatus_queryencodeframecount() {
		return StatusController.instance().queryIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT);
	}
	
	public static int statuscontroller_healthstatus_queryencodekeyframerequest() {
		return StatusController.instance().queryIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST);
	}
	
	public static int statuscontroller_healthstatus_queryencodekeyframegenerate() {
		return StatusController.instance().queryIntHealthStatus(StatusController.KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE);
	}
	
	public static void updateCameraCaptureResolution(int width, int height) {
		if (mNativeHandle != 0)
			onUpdateCameraCaptureResolution(mNativeHandle, width, height);
	}
	private static native void onUpdateCameraCaptureResolution(int nativeHandle, int width, int height);
	
	
	public static native void onHWDecoded(long vp, int width, int height, long frame);
	public static native void requestIDR(long vp);
	public static native long nativeTime();
	
	// OpenGL operations
	public static native void RenderWindowCreate(long frame);
	public static native void RenderWindowSizeUpdate(long frame, int width, int height);
	public static native void RenderWindowDestroy(long native_window);
	public static native void RenderDraw(long native_window);
	public static native int UpdateTexture(long native_window, int[] size);
	public static native void DetachedFromWindow(long native_window);
	public static native long RenderSetDisplayRect(Object handle, int width, int height, int video_width, int video_height);
	public static native Object saveFrame(long stPicWidth);
	
	public static int attachSurfaceViewProxy(WseSurfaceView sv, long client) {
		// The flag is set on the view before attachView is called; the detach wrapper below clears
		// it the same way before deattachView.
		sv._setUseGLWindowsServer(true);
		return GLWindowsServer.instance().attachView(sv, client);
	}
	
	public static int deattachSurfaceViewProxy(WseSurfaceView sv, long client, boolean xWareCodecChange) {
		sv._setUseGLWindowsServer(false);
		return GLWindowsServer.instance().deattachView(sv, client, xWareCodecChange);
	}
	
	public static int drawProxy(long client) {
		// Returns the server's draw result for the given client unchanged.
		return GLWindowsServer.instance().draw(client);
	}
	
	public static native void setJavaRenderEntity(long nm, GLRenderEntity ent);
}
