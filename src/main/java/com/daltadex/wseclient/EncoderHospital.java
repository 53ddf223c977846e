/*
 * Runs one background looper thread, shared through instance(), that reacts to health reports from
 * a SvcCaptureEngine. notifyDisease reads the symptom from a Bundle and acts only on a too-low
 * output bitrate. For that symptom it queues a reconfigure, which calls
 * setRuntimeEncodeParam_async on the engine from this thread. updateLastConfigure keeps cloned
 * encode parameters in the instance. abort stops the looper and clears the singleton, so the next
 * instance() starts a fresh thread.
 */
package com.daltadex.wseclient;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// use singleton pattern
public class EncoderHospital extends Thread {
	private static final String TAG = "EncoderHospital";
	
	public static final String PATIENT_TYPE = "patient-model";
	public static final String PATIENT_SYMPTOM = "patient-symptom";
	// diseases
	public static final int PATIENT_SYMPTOM_ENCODE_UNKNONWN = 0x08002000;
	public static final int PATIENT_SYMPTOM_ENCODE_OUTPUT_BITRATE_TOO_LOW = 0x80002001;
	// treatment list
	private static final int TREATMENT_DEATH_NO_REMEDY = 10;
	private static final int TREATMENT_DEATH_RELIVE = 100;
	private static final int TREATMENT_SICK_RECONFITURE = 201;

		
	private volatile Handler  m_MsgHandler = null;
	private SvcEncodeSpacialParam[] mSvcEncodeParams = null;

	// Singleton pattern
	private static EncoderHospital mThis = null; 
	private EncoderHospital() { }
	public static synchronized EncoderHospital instance() {
		if (mThis == null) {
			mThis = new EncoderHospital();
			mThis.setName("Encoder-Hospital");
			mThis.start();
			WseLog.i(TAG, "EncoderHospital create");
		}
		return mThis;
	}
	
	/**
	 * The array is reallocated only when it is missing or too short, so it never shrinks. After a
	 * shorter update, entries past enc_params.length keep their earlier clones. Each entry is
	 * stored as the result of clone() rather than as the caller's reference.
	 */
	public void updateLastConfigure(SvcEncodeSpacialParam[] enc_params) {
		if (mSvcEncodeParams == null || enc_params.length > mSvcEncodeParams.length) {
			mSvcEncodeParams = null;
			mSvcEncodeParams = new SvcEncodeSpacialParam[enc_params.length];
		}
		
		for (int i=0; i<enc_params.length; i++) {
			mSvcEncodeParams[i] = enc_params[i].clone();
		}
	}
	
	public void notifyDisease(Bundle patient, SvcCaptureEngine who) {
		Handler handler = m_MsgHandler;
		if (handler == null) {
			WseLog.w(TAG, "Sorry, hospital is not running");
			return;
		}
		
		String model = patient.getString(EncoderHospital.PATIENT_TYPE, "unknown-device");
		int symptom = patient.getInt(EncoderHospital.PATIENT_SYMPTOM, PATIENT_SYMPTOM_ENCODE_UNKNONWN);
		
		WseLog.w(TAG, "notifyDisease, model=" + model + ", sympton=" + symptom);
		
		if (symptom == PATIENT_SYMPTOM_ENCODE_OUTPUT_BITRATE_TOO_LOW) {
			// merge the event
			handler.removeMessages(TREATMENT_SICK_RECONFITURE);	
			
			Message msg = handler.obtainMessage();
			if (msg != null) {
				msg.what = TREATMENT_SICK_RECONFITURE;
				msg.arg1 = symptom;
				msg.obj = who;

				handler.sendMessage(msg);
			}
		}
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
				case TREATMENT_SICK_RECONFITURE: {
						WseLog.d(TAG, "handleMessage(TREATMENT_SICK_RECONFITURE)");	
						SvcCaptureEngine svcCE = (SvcCaptureEngine)msg.obj;						
						// Called on this thread with null parameters and 60, as given;
						// setRuntimeEncodeParam_async decides what they mean.
						svcCE.setRuntimeEncodeParam_async(null, 60);
					} break;

				default:
					break;
				}
			}
		}; // end of m_MsgHandler

		Looper.loop();
	} // end of run
	
	
} // end of this class
