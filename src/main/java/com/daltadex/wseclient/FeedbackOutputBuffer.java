/*
 * Callback for handing a used frame or encoded output buffer back.
 */
package com.daltadex.wseclient;

public interface FeedbackOutputBuffer {
	void onReturnBuffer(VideoBufferInfo frame);
	void onReturnBuffer(SvcEncodeOutputParam frame);
}
