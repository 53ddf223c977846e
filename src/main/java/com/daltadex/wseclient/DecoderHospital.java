/*
 * Runs one background looper thread that repairs AvcDecoder objects reported as failing, and every
 * caller shares it through instance(). A decoder calls notifyDisease with a Bundle that carries a
 * symptom code. A long delay queues a flush, and an illegal-state exception queues an uninit
 * followed by init; in both cases onDiseaseRecover is then called on the same decoder. Repairs run
 * one message at a time on this thread, not on the caller's thread. abort stops the looper and
 * clears the singleton.
 */
package com.daltadex.wseclient;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// use singleton pattern
public class DecoderHospital extends Thread {
	private static final String TAG = "DecoderHospital";
	
	public static final String PATIENT_TYPE = "patient-model";
	public static final String PATIENT_SYMPTOM = "patient-symptom";
	// diseases
	public static final int PATIENT_SYMPTOM_DECODE_UNKNONWN = 0x08001000;
	public static final int PATIENT_SYMPTOM_DECODE_LONG_DELAY = 0x80001001;
	public static final int PATIENT_SYMPTOM_DECODE_ILLEGAL_STATE_EXCEPTION = 0x80001002;
	public static final int PATIENT_SYMPTOM_DECODE_MC_EXCEPTION = 0x80001003;
	// treatment list
	private static final int TREATMENT_DEATH_NO_REMEDY = 10;
	private static final int TREATMENT_DEATH_RELIVE = 100;
	private static final int TREATMENT_SICK_FLUSH = 201;
	private static final int TREATMENT_SICK_STOP = 202;
		
	private volatile Handler  m_MsgHandler = null;

	// Singleton pattern
	private static DecoderHospital mThis = null; 
	private DecoderHospital() { }
	/**
	 * Lazily creates and starts the thread, and is synchronized so concurrent first calls build
	 * only one. The handler is set only once run() executes, so a notifyDisease call right after
	 * the first instance() can find it null and drop the report.
	 */
	public static synchronized DecoderHospital instance() {
		if (mThis == null) {
			mThis = new DecoderHospital();
			mThis.setName("Decoder-Hospital");
			mThis.start();
			WseLog.i(TAG, "DecoderHospital create");
		}
		return mThis;
	}
	
	public void notifyDisease(Bundle patient, AvcDecoder who) {
		if (m_MsgHandler == null) {
			WseLog.w(TAG, "Sorry, hospital is not running");
			return;
		}
		
		String model = patient.getString(DecoderHospital.PATIENT_TYPE, "unknown-device");
		// A bundle with no symptom gets the UNKNONWN code, which matches no case below, so it is
		// only logged.
		int symptom = patient.getInt(DecoderHospital.PATIENT_SYMPTOM, PATIENT_SYMPTOM_DECODE_UNKNONWN);
		
		// Read once: abort() on another thread may null the field during getString and getInt
		// or after this check.
		Handler handler = m_MsgHandler;
		if (handler == null) {
			return;
		}
		
		WseLog.w(TAG, "notifyDisease, model=" + model + ", sympton=" + symptom);
		
		if (symptom == PATIENT_SYMPTOM_DECODE_LONG_DELAY) {
			// merge the event
			handler.removeMessages(TREATMENT_SICK_FLUSH);	
			
			Message msg = handler.obtainMessage();
			if (msg != null) {
				msg.what = TREATMENT_SICK_FLUSH;
				msg.arg1 = symptom;
				msg.obj = who;

				handler.sendMessage(msg);
			}
		}
		
		if (symptom == PATIENT_SYMPTOM_DECODE_ILLEGAL_STATE_EXCEPTION) {
			// merge the event
			handler.removeMessages(TREATMENT_DEATH_RELIVE);
			
			Message msg = handler.obtainMessage();
			if (msg != null) {
				msg.what = TREATMENT_DEATH_RELIVE;
				msg.arg1 = symptom;
				msg.obj = who;

				handler.sendMessage(msg);
			}
		}
	}
	
	public void abort() {
		Handler handler = m_MsgHandler; // read once, as another decoder's uninit may abort too
		if (handler != null) {
			// quitSafely exists only from JELLY_BEAN_MR2. Before that, quit discards every pending
			// message, while quitSafely still handles the messages already due.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				handler.getLooper().quit();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				handler.getLooper().quitSafely();
			}
			
			m_MsgHandler = null;
			
			// Clearing the singleton lets a later instance() start a new thread.
			mThis = null;
		}
	}

	@Override
	public void run() {
		Looper.prepare();

		m_MsgHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TREATMENT_SICK_FLUSH:	{
					WseLog.d(TAG, "handleMessage(EVENT_SICK_FLUSH)");
					AvcDecoder dec = (AvcDecoder)msg.obj;
					dec.flush();
					dec.onDiseaseRecover(msg.arg1);
				} break;

				case TREATMENT_SICK_STOP:	 {					
					WseLog.d(TAG, "handleMessage(EVENT_SICK_STOP)");

					AvcDecoder dec = (AvcDecoder)msg.obj;
					dec.stop();
					dec.onDiseaseRecover(msg.arg1);					
				} break;

				case TREATMENT_DEATH_RELIVE: {
					WseLog.d(TAG, "handleMessage(TREATMENT_DEATH_RELIVE)");

					AvcDecoder dec = (AvcDecoder)msg.obj;
					// Order matters here: the decoder is torn down, then rebuilt, then told
					// through arg1 which symptom was treated.
					dec.uninit();
					dec.init();
					dec.onDiseaseRecover(msg.arg1);
				} break;
				default: break;
				}
			}
		}; // end of m_MsgHandler

		Looper.loop();
	} // end of run
	
	
} // end of this class
