/*
 * Moves captured raw frames off the caller's thread. queueData posts each frame to this looper
 * thread, which hands it to the capture callback and then returns the buffer through the feedback
 * interface. abort stops the looper and clears both listeners.
 */
package com.daltadex.wseclient;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class RawPumper extends Thread {
	private volatile SvcCaptureCallback mCallback = null;
	private volatile FeedbackOutputBuffer mFeedback = null;
	
	public RawPumper(SvcCaptureCallback cb, FeedbackOutputBuffer fb) {
		mCallback = cb;
		mFeedback = fb;
	}
	
	// Thread related
	private volatile Handler  m_MsgHandler = null;
	private final int EVENT_PUMPER_HANDLE_A_FRAME = 1;
	
	
	public int queueData(VideoBufferInfo data, int rotation) {
		Handler handler = m_MsgHandler;
		// Returns -1 before run() has created the handler or after abort; a return of 0 means the
		// frame is queued, not yet processed.
		if ( handler == null ) return( -1 );

		Message msg = handler.obtainMessage();
		
		msg.what = EVENT_PUMPER_HANDLE_A_FRAME;
		msg.obj = data;
		msg.arg1 = rotation;
		
		handler.sendMessage( msg );
		
		return( 0 );
	}
	
	public void abort() {
		if (m_MsgHandler != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				m_MsgHandler.getLooper().quit();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				m_MsgHandler.getLooper().quitSafely();
			}	
			
			m_MsgHandler = null;
		}
		
		mCallback = null;
		mFeedback = null;
	}

	@Override
	public void run() {
		Looper.prepare();

		m_MsgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case EVENT_PUMPER_HANDLE_A_FRAME: {					
					VideoBufferInfo info = (VideoBufferInfo)msg.obj;
					int rotation = msg.arg1;
					// Each listener is read once into a local, so abort nulling the fields
					// mid-message cannot cause a null call. The buffer is returned only after the
					// callback finishes.
					SvcCaptureCallback callback = mCallback;
					if (callback != null) { callback.onRawFrameCaptured(info, rotation); }
					FeedbackOutputBuffer feedback = mFeedback;
					if (feedback != null) { feedback.onReturnBuffer(info); }
				} break;
				
				default:
					break;
				}
			}
		}; // end of m_MsgHandler

		Looper.loop();
	} // end of run
}
