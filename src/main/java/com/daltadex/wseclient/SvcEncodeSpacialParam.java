package com.daltadex.wseclient;

/**
 * The engine's request for one encoded layer: size, frame rate, bitrate (bps) and profile level.
 * The engine builds these and hands them to RenderThread.renderThreadSetEncodeParam.
 */
public class SvcEncodeSpacialParam {
	public int mWidth;
	public int mHeight;
	public int mFrameRate;
	/**
	 * Bits per second, so 1500000 is 1.5 Mbps.
	 */
	public int mBitrate;
	public int mProfileLevel;
}
