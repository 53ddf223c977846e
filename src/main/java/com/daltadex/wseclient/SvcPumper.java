/*
 * Runs a looper thread that takes encoded frames from other threads and passes each one to a
 * capture callback, then hands pooled buffers back through the feedback object. The thread must be
 * started first: run creates the handler that queueData posts to. abort ends the loop and clears
 * the callback and feedback, so any frame handled afterwards skips the callback and its buffer is
 * not returned.
 */
package com.daltadex.wseclient;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SvcPumper extends Thread
{	
    private volatile SvcCaptureCallback mCallback = null;
    private volatile FeedbackOutputBuffer mFeedback = null;
    
    private volatile Handler m_MsgHandler = null;

    private final int EVENT_PUMPER_HANDLE_A_FRAME 	= 0x01;

    public SvcPumper(SvcCaptureCallback cb, FeedbackOutputBuffer fb) {
    	mCallback = cb;
    	mFeedback = fb;
    }

    /**
     * Returns 0 once the frame is posted. Returns -1 if run has not yet created the handler or
     * abort has cleared it; the frame is then neither delivered nor returned to the pool.
     */
    public int  queueData (SvcEncodeOutputParam data){
    	
    	// The field is read once into a local because abort may null it from another thread
    	// between the check and the send.
    	Handler handler = m_MsgHandler;
    	if (handler == null) {
    		WseLog.w("SvcPumper", "queueData, m_MsgHandler is null, thread not ready");
    		return -1;
    	}
    	
    	Message msg = handler.obtainMessage(EVENT_PUMPER_HANDLE_A_FRAME, data);
    	handler.sendMessage(msg);
    	return 0;
    }
    
    public void abort() {	// abort() may invoke in different thread, USE WITH CARE.
    	if (m_MsgHandler != null) {
    		// quitSafely (API 18 and up) still handles messages that are already due before the
    		// loop ends; older versions fall back to quit.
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

    // Pumper Thread
    public void run() {
    	
    	// prepare must come before the Handler is built so the handler binds to this thread's
    	// looper; loop then blocks until abort quits it.
    	Looper.prepare();
    	m_MsgHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			switch(msg.what){
    			case EVENT_PUMPER_HANDLE_A_FRAME:
    				SvcEncodeOutputParam out = (SvcEncodeOutputParam)msg.obj;
    				
    				// The field is copied to a local for the same reason as in queueData, because
    				// abort can clear it concurrently.
    				SvcCaptureCallback callback = mCallback;
    				if (callback != null) {
    					callback.onSvcEncoded(out);
    				}
    				
    				// return the buffer back to pool
    				if (out.fromPool) {
    					FeedbackOutputBuffer feedback = mFeedback;
    					if (feedback != null) {
    						feedback.onReturnBuffer(out);
    					} else {
    						WseLog.w("SvcPumper", "feed back is null, may cause GC");
    					}
    				} else {
    					// A buffer that did not come from the pool is just dropped and left to the
    					// garbage collector.
    					WseLog.w("SvcPumper", "Has to lose the buffer, may cause GC");
    				}
    				
    				break;
    			}
    		}	
    	};
    	Looper.loop();
    }
}
