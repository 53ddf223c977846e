package com.daltadex.wseclient;

public interface SvcCaptureCallback
{
	/**
	 * Called with each raw captured frame and the index of the capture it came from.
	 */
	public void onRawFrameCaptured(VideoBufferInfo buf, int captureIndex);

	/**
	 * Called with the result of an encode pass.
	 */
	public void onSvcEncoded(SvcEncodeOutputParam param);
}
