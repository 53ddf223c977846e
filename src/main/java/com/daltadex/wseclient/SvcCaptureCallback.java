package com.daltadex.wseclient;

public interface SvcCaptureCallback
{
	/**
	 * Called with each raw captured frame and its rotation in degrees.
	 */
	public void onRawFrameCaptured(VideoBufferInfo buf, int rotation);

	/**
	 * Called with the result of an encode pass.
	 */
	public void onSvcEncoded(SvcEncodeOutputParam param);
}
