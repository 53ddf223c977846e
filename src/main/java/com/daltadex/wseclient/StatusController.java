/*
 * Gathers activity timestamps, counters and frame sizes from the preview, encoder and decoder
 * stages of a video pipeline and logs health reports from a background thread of its own. The
 * first call to instance() creates the single controller and starts its thread. run() then builds
 * a Looper and a Handler, and the public update methods, called from other threads, write fields
 * and post messages to that Handler. Two periodic monitors exist: a watchdog that warns about
 * stages that have gone silent, and a health monitor that turns counters into per-second rates.
 * The first update arms each one, and it is cancelled only after both the encoder and decoder
 * sides are stopped. Updates made while the Handler is null still change fields but post nothing.
 */
package com.daltadex.wseclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class StatusController extends Thread
{
	
	/**
	 * Set by stage updates and cleared by stopLastMoment; the watchdog is cancelled only when both
	 * of these flags are false.
	 */
	private boolean mLastMomentEncoderRunning = false;
	private boolean mLastMomentDecoderRunning = false;
	
	public static final int  EVENT_LAST_MOMENT__MONITOR    = 100; // used to trigger monitoring procedure
	
	/**
	 * Keys for updateLastMoment; the first three mark the encoder side running, the last two the
	 * decoder side.
	 */
	public static final int  KEY_LAST_MOMENT__PREVIEW_ARRIVE    = 101;
	public static final int  KEY_LAST_MOMENT__ENCODER_INPUT     = 102;
	public static final int  KEY_LAST_MOMENT__ENCODER_OUTPUT    = 103;
	public static final int  KEY_LAST_MOMENT__DECODER_INPUT     = 104;
	public static final int  KEY_LAST_MOMENT__DECODER_OUTPUT    = 105;

	/**
	 * True while a watchdog message is queued or looping; it keeps updateLastMoment from re-arming
	 * the watchdog on every call.
	 */
	private boolean mLastMomentMonitorRunning = false;
	/**
	 * Milliseconds; serves both as the watchdog period and as the silence threshold each stage is
	 * checked against.
	 */
	private int     mLastMomentMonitorInterval = 10000;
	
	/**
	 * Compared with System.currentTimeMillis() in the watchdog, so callers must pass times from
	 * that clock; while a value stays 0, that stage is warned about on every tick.
	 */
	private long    mLastMoment_preview_arrive = 0;
	private long    mLastMoment_encoder_input  = 0;
	private long    mLastMoment_encoder_output = 0;
	private long    mLastMoment_decoder_input  = 0;
	private long    mLastMoment_decoder_output = 0;

	
	
	/**
	 * The message code triggers the pool log line; the two keys choose which pool
	 * updateMemoryPoolVolume adjusts.
	 */
	public static final int  EVNET_MEMORY_POOL__MONITOR         = 120;
	public static final int  KEY_MEMORY_POOL_UPDATE_DECODER     = 121;
	public static final int  KEY_MEMORY_POOL_UPDATE_ENCODER     = 122;

	/**
	 * Running sum of every delta passed for that pool; only resetMemoryPool sets it back to 0.
	 */
	private int mMemoryPoolCapacity_decoder = 0;
	private int mMemoryPoolCapacity_encoder = 0;

	private boolean mHealthStatusEncoderRunning = false;
	private boolean mHealthStatusDecoderRunning = false;
	private boolean mHealthStatusMonitorRunning = false;
	/**
	 * Rates are divided by this value in whole seconds, so 5000 gives a divisor of 5.
	 */
	private int     mHealthStatusMonitorInterval = 5000;
	
	/**
	 * The first code drives the periodic rate computation; the second carries one packed frame
	 * size to apply at once.
	 */
	public static final int  EVNET_HEALTH_STATUS__MONITOR         = 130;
	public static final int  EVNET_HEALTH_STATUS__MONITOR_INSTANT = 140;

	/**
	 * Keys shared by updateIntHealthStatus, resetHealthStatus, queryIntHealthStatus and the
	 * instant message; resolution keys are written only through update_2x16bit_HealthStatus.
	 */
	public  static final int  KEY_HEALTH_STATUS_PREVIEW_FRAMERATE         = 131;
	public  static final int  KEY_HEALTH_STATUS_PREVIEW_RESOLUTION        = 132;
	
	public  static final int  KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE     = 141;
	public  static final int  KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE   = 142;
	public  static final int  KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION  = 143;
	public  static final int  KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST   = 144;
	public  static final int  KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE  = 145;
	public  static final int  KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT       = 146;
		
	public  static final int  KEY_HEALTH_STATUS_DECODER_OUTPUT_FRAMERATE         = 151;
	public  static final int  KEY_HEALTH_STATUS_DECODER_OUTPUT_RESOLUTION        = 152;
	
	/**
	 * framecount accumulates during the current period, fps is derived when the period ends, and
	 * width and height come from instant messages.
	 */
	private int     mHealthStatus_preview_framecount       = 0;
	private int		mHealthStatus_preview_fps              = 0;
	private int		mHealthStatus_preview_width            = 0;
	private int		mHealthStatus_preview_height           = 0;

	/**
	 * The output frame and byte counts are cleared every period to give fps and bps; frame_count
	 * and the key-frame counters keep growing until resetHealthStatus.
	 */
	private int     mHealthStatus_encoder_output_framecount= 0;
	private int		mHealthStatus_encode_fps               = 0;
	private int		mHealthStatus_encode_width             = 0;
	private int		mHealthStatus_encode_height            = 0;
	private int     mHealthStatus_encoder_output_bytecount = 0;
	private int		mHealthStatus_encode_bps               = 0;
	private int		mHealthStatus_encode_frame_count       = 0;
	private int		mHealthStatus_encode_key_frame_requested  = 0;
	private int		mHealthStatus_encode_key_frame_generated  = 0;
	
	private int     mHealthStatus_decoder_output_framecount= 0;
	private int		mHealthStatus_decode_fps               = 0;
	private int		mHealthStatus_decode_width             = 0;
	private int		mHealthStatus_decode_height            = 0;
	


	/**
	 * Created on the controller thread in run(), so it is null before then and after abort();
	 * every method that posts checks it first.
	 */
	private Handler      m_MsgHandler = null;

	
	private static StatusController mThis = null;
	/**
	 * Synchronized so only one controller is created and started; the Handler appears only once
	 * the new thread runs, so updates made right after the first call may post nothing.
	 */
	public static synchronized StatusController instance()
	{
		if (mThis == null)
		{
			mThis = new StatusController();
			mThis.setName("Status-Controller");
			mThis.start();
		}
		
		return mThis;
	}	

	private StatusController()
	{
		
	}		

	/**
	 * While true, updates do not arm a monitor; a monitor that is already scheduled keeps running.
	 */
	private boolean mPausePeriod = false;
	public void pausePeriod(boolean pause)
	{
		mPausePeriod = pause;
	}
	/**
	 * Set running status of the encoder / decoder side
	 */
	private void setRunning_lastMomentEncoder(boolean running)
	{
		if (mLastMomentEncoderRunning != running)
		{
			mLastMomentEncoderRunning = running;
		}
	}
	
	private void setRunning_lastMomentDecoder(boolean running)
	{
		if (mLastMomentDecoderRunning != running)
		{
			mLastMomentDecoderRunning = running;
		}
	}	
	
	
	/**
	 * Records the moment for the key and marks that side running. An unknown key changes no field
	 * but can still arm the watchdog.
	 */
	public void updateLastMoment(int key, long moment)
	{
		switch (key)
		{
		case KEY_LAST_MOMENT__PREVIEW_ARRIVE:
			mLastMoment_preview_arrive = moment;
			setRunning_lastMomentEncoder(true);
			break;
		case KEY_LAST_MOMENT__ENCODER_INPUT:
			mLastMoment_encoder_input  = moment;
			setRunning_lastMomentEncoder(true);
			break;
		case KEY_LAST_MOMENT__ENCODER_OUTPUT:
			mLastMoment_encoder_output = moment;
			setRunning_lastMomentEncoder(true);
			break;
		case KEY_LAST_MOMENT__DECODER_INPUT:
			mLastMoment_decoder_input  = moment;
			setRunning_lastMomentDecoder(true);
			break;
		case KEY_LAST_MOMENT__DECODER_OUTPUT:
			mLastMoment_decoder_output = moment;
			setRunning_lastMomentDecoder(true);
			break;
		default:
			break;
		}
		if(!mPausePeriod && (mLastMomentMonitorRunning == false) && (m_MsgHandler != null))
        {
    		// Removing first keeps no more than one watchdog message in the queue.
    		m_MsgHandler.removeMessages(EVENT_LAST_MOMENT__MONITOR);
    		m_MsgHandler.sendEmptyMessageDelayed(EVENT_LAST_MOMENT__MONITOR, mLastMomentMonitorInterval);
    		mLastMomentMonitorRunning = true;
        }		
	}	

	/**
	 * delta may be negative to shrink the total; the encoder key changes nothing, but a log
	 * message is still posted for every key.
	 */
	public void updateMemoryPoolVolume(int key, int delta)
	{
		switch (key)
		{
		case KEY_MEMORY_POOL_UPDATE_DECODER:
			mMemoryPoolCapacity_decoder = mMemoryPoolCapacity_decoder + delta;
			break;
		case KEY_MEMORY_POOL_UPDATE_ENCODER:
			// FIXME - no implementation for now
			break;
		default:
			break;
		}
		if(m_MsgHandler != null)
        {
    		m_MsgHandler.sendEmptyMessage(EVNET_MEMORY_POOL__MONITOR);
        }				
	}
	
	
	/**
	 * Returns 0 for the encoder key and for unknown keys, the same as an empty decoder pool.
	 */
	public int queryMemoryPoolVolume(int key)
	{
		switch (key)
		{
		case KEY_MEMORY_POOL_UPDATE_DECODER:
			return mMemoryPoolCapacity_decoder;
		case KEY_MEMORY_POOL_UPDATE_ENCODER:
			
			return 0;
		default:
			break;
		}	
		return 0;

	}	
	
	public void resetMemoryPool(int key)
	{
		switch (key)
		{
		case KEY_MEMORY_POOL_UPDATE_DECODER:
			mMemoryPoolCapacity_decoder = 0;
			break;
		case KEY_MEMORY_POOL_UPDATE_ENCODER:
			//no implementation for now
			break;
		default:
			break;
		}		
	}	
	

	private void setRunning_healthStatusEncoder(boolean running)
	{
		if (mHealthStatusEncoderRunning != running)
		{
			mHealthStatusEncoderRunning = running;
		}
	}
	private void setRunning_healthStatusDecoder(boolean running)
	{
		if (mHealthStatusDecoderRunning != running)
		{
			mHealthStatusDecoderRunning = running;
		}
	}	
	
	/**
	 * Clears both the derived value and its accumulator so the next period starts from zero;
	 * scheduled monitor messages are left alone.
	 */
	public void resetHealthStatus(int key)
	{
		switch(key)
		{
		case KEY_HEALTH_STATUS_PREVIEW_FRAMERATE:
			mHealthStatus_preview_fps        = 0;
			mHealthStatus_preview_framecount = 0;
			break;
		case KEY_HEALTH_STATUS_PREVIEW_RESOLUTION:
			mHealthStatus_preview_height = 0;
			mHealthStatus_preview_width  = 0;
			break;			
		case KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE:
			mHealthStatus_encode_fps                   = 0;
			mHealthStatus_encoder_output_framecount    = 0;
			break;
		case KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION:
			mHealthStatus_encode_height  = 0;
			mHealthStatus_encode_width = 0;
			break;
		case KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE:
			mHealthStatus_encode_bps = 0;
			mHealthStatus_encoder_output_bytecount = 0;
			break;
		case KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST:
			mHealthStatus_encode_key_frame_requested = 0;
			break;
		case KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE:
			mHealthStatus_encode_key_frame_generated = 0;
			break;
		case KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT:
			mHealthStatus_encode_frame_count = 0;
			break;
		case KEY_HEALTH_STATUS_DECODER_OUTPUT_FRAMERATE:
			mHealthStatus_decode_fps              = 0;
			mHealthStatus_decoder_output_framecount  = 0;
			break;
		case KEY_HEALTH_STATUS_DECODER_OUTPUT_RESOLUTION:
			mHealthStatus_decode_height  = 0;
			mHealthStatus_decode_width   = 0;
			break;
		default:
			break;
		}
	}	
	/**
	 * Shares the controller's lock with the rate computation, so an increment cannot fall between
	 * reading a counter and clearing it.
	 */
	public synchronized void updateIntHealthStatus(int key, int increase)
	{
		switch(key)
		{
		case KEY_HEALTH_STATUS_PREVIEW_FRAMERATE:
			mHealthStatus_preview_framecount += increase;
			setRunning_healthStatusEncoder(true);
			break;

		case KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE:
			mHealthStatus_encoder_output_framecount    += increase;
			setRunning_healthStatusEncoder(true);
			break;
		case KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE:
			mHealthStatus_encoder_output_bytecount     += increase;
			setRunning_healthStatusEncoder(true);
			break;
		case KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST:
			mHealthStatus_encode_key_frame_requested   += increase;
			setRunning_healthStatusEncoder(true);
			break;
		case KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE:
			mHealthStatus_encode_key_frame_generated   += increase;
			setRunning_healthStatusEncoder(true);
			break;
		case KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT:
			mHealthStatus_encode_frame_count       += increase;
			setRunning_healthStatusEncoder(true);
			break;
		case KEY_HEALTH_STATUS_DECODER_OUTPUT_FRAMERATE:
			mHealthStatus_decoder_output_framecount  += increase;
			setRunning_healthStatusDecoder(true);
			break;
		default:
			break;
		}
		// Arms the periodic health monitor once; it then reschedules itself from the Handler.
		if(!mPausePeriod && (mHealthStatusMonitorRunning == false) && (m_MsgHandler != null))
        {
    		m_MsgHandler.removeMessages(EVNET_HEALTH_STATUS__MONITOR);
    		m_MsgHandler.sendEmptyMessageDelayed(EVNET_HEALTH_STATUS__MONITOR, mHealthStatusMonitorInterval);
    		mHealthStatusMonitorRunning = true;
        }
	}

	/**
	 * Returns the rates from the last completed period, not the raw counts. Resolutions come
	 * packed as width << 16 | height, e.g. 1280x720 gives 1280 * 65536 + 720 = 83886800. Unknown
	 * keys give 0.
	 */
	public int queryIntHealthStatus(int key)
	{
		int value = 0;
		switch(key)
		{
		case KEY_HEALTH_STATUS_PREVIEW_FRAMERATE:
			value = mHealthStatus_preview_fps;
			break;

		case KEY_HEALTH_STATUS_ENCODER_OUTPUT_FRAMERATE:
			value = mHealthStatus_encode_fps;
			break;
		case KEY_HEALTH_STATUS_ENCODER_OUTPUT_BITRATE:
			value = mHealthStatus_encode_bps;
			break;
		case KEY_HEALTH_STATUS_ENCODER_KEYFRAME_REQUEST:
			value = mHealthStatus_encode_key_frame_requested;
			break;
		case KEY_HEALTH_STATUS_ENCODER_KEYFRAME_GENERATE:
			value = mHealthStatus_encode_key_frame_generated;
			break;
		case KEY_HEALTH_STATUS_ENCODER_FRAME_COUNT:
			value = mHealthStatus_encode_frame_count;
			break;
		case KEY_HEALTH_STATUS_DECODER_OUTPUT_FRAMERATE:
			value = mHealthStatus_decode_fps;
			break;
		case KEY_HEALTH_STATUS_PREVIEW_RESOLUTION:
			value = (mHealthStatus_preview_width << 16) | mHealthStatus_preview_height;
			break;			
		case KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION:
			value = (mHealthStatus_encode_width << 16) | mHealthStatus_encode_height;
			break;
		case KEY_HEALTH_STATUS_DECODER_OUTPUT_RESOLUTION:
			value = (mHealthStatus_decode_width << 16) | mHealthStatus_decode_height;
			break;
		default:
			break;
		}	
		return value;
	}
	
	/**
	 * value must hold the width in its high 16 bits and the height in its low 16 bits. Posting
	 * removes any instant message not yet handled, whatever its key, so only the latest queued one
	 * is applied.
	 */
	public void update_2x16bit_HealthStatus(int key, int value)
	{
		if(m_MsgHandler != null)
        {
    		m_MsgHandler.removeMessages(EVNET_HEALTH_STATUS__MONITOR_INSTANT);
    		Message m = m_MsgHandler.obtainMessage();
    		m.what = EVNET_HEALTH_STATUS__MONITOR_INSTANT;
    		m.arg1 = key;
    		m.arg2 = value;
    		m_MsgHandler.sendMessage(m);
        }	
	}

	/**
	 * Clears one side's flag; the monitor is cancelled only when both sides are stopped, and any
	 * later update arms it again.
	 */
	public void stopHealthStatus(boolean bEncode)
	{
		if(bEncode)
		{
			setRunning_healthStatusEncoder(false);
		}
		else
		{
			setRunning_healthStatusDecoder(false);
		}
		
		//final status
		if(!mHealthStatusEncoderRunning && !mHealthStatusDecoderRunning && mHealthStatusMonitorRunning && m_MsgHandler != null)
        {
    		m_MsgHandler.removeMessages(EVNET_HEALTH_STATUS__MONITOR);
    		mHealthStatusMonitorRunning = false;
    		
    		WseLog.i("StatusController", "stopHealthStatus");
        }
	}	

	/**
	 * Works like stopHealthStatus, but for the watchdog and its running flags.
	 */
	public void stopLastMoment(boolean bEncode)
	{
		if(bEncode)
		{
			setRunning_lastMomentEncoder(false);
		}
		else
		{
			setRunning_lastMomentDecoder(false);
		}
		
		//final status
		if(!mLastMomentEncoderRunning && !mLastMomentDecoderRunning && mLastMomentMonitorRunning && m_MsgHandler != null)
        {
    		m_MsgHandler.removeMessages(EVENT_LAST_MOMENT__MONITOR);
    		mLastMomentMonitorRunning = false;
    		
    		WseLog.i("StatusController", "stopLastMoment");

        }
	}
	
	/**
	 * The second call of each pair sees both flags cleared, so both monitors end up cancelled if
	 * they were running.
	 */
	public void stopAllPeriod()
	{
		WseLog.i("StatusController", "stopAllPeriod called by who");
		
		stopHealthStatus(true);
		stopHealthStatus(false);
		
		stopLastMoment(true);	
		stopLastMoment(false);
	}

	/**
	 * Below API 18, quit() drops pending messages and a 50 ms sleep follows; from API 18,
	 * quitSafely() lets messages already due run first. The singleton is kept, so instance() will
	 * not start a new thread afterwards.
	 */
	public void abort()
	{
		if(m_MsgHandler != null)
        {			
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				m_MsgHandler.getLooper().quit();
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				m_MsgHandler.getLooper().quitSafely();				
			}

    		// Cleared so the flags do not report monitors as running after the loop has ended.
    		mLastMomentMonitorRunning  = false;
    		mHealthStatusMonitorRunning = false;
    		
    		m_MsgHandler = null;
        }		
	}
	
	@Override
	public void run()
	{	
		// Prepares a Looper for this thread so the Handler below binds to it and its messages run
		// here.
		Looper.prepare();

		m_MsgHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case EVENT_LAST_MOMENT__MONITOR:
					{		
						// Warns for each stage whose last moment is at least one interval old;
						// with an interval of 10000, a last moment of 1000 and now at 11000, the
						// check fires.
						long now = System.currentTimeMillis();
						if(now >= (mLastMoment_preview_arrive + mLastMomentMonitorInterval))
						{
							WseLog.w("StatusController", "[last moment]Too long time for no Preview arrive");
						}
						if(now >= (mLastMoment_encoder_input + mLastMomentMonitorInterval))
						{
							WseLog.w("StatusController", "[last moment]Too long time for no Encoder Input");
						}
						if(now >= (mLastMoment_encoder_output + mLastMomentMonitorInterval))
						{
							WseLog.w("StatusController", "[last moment]Too long time for no Encoder Output");
						}
						if(now >= (mLastMoment_decoder_input + mLastMomentMonitorInterval))
						{
							WseLog.w("StatusController", "[last moment]Too long time for no Decoder Input");
						}
						if(now >= (mLastMoment_decoder_output + mLastMomentMonitorInterval))
						{
							WseLog.w("StatusController", "[last moment]Too long time for no Decoder Output");
						}
						
						// The watchdog reschedules itself, so it repeats until stopLastMoment
						// removes it or the loop quits.
						sendEmptyMessageDelayed(EVENT_LAST_MOMENT__MONITOR, mLastMomentMonitorInterval);
						break;
					}
					case EVNET_MEMORY_POOL__MONITOR:
					{						
						WseLog.i("StatusController", "[delete me later]decoder memory volume is " + mMemoryPoolCapacity_decoder);
						break;
					}
					case EVNET_HEALTH_STATUS__MONITOR:
					{
						// Locked as updateIntHealthStatus is, so no count is lost.
						synchronized (StatusController.this) {
							// Integer rates per second: 150 frames over 5000 ms gives 150 / 5 = 30
							// fps, and 312500 bytes gives 312500 * 8 / 5 = 500000 bps.
							mHealthStatus_preview_fps = mHealthStatus_preview_framecount / (mHealthStatusMonitorInterval/1000);
							mHealthStatus_encode_fps  = mHealthStatus_encoder_output_framecount   / (mHealthStatusMonitorInterval/1000);
							mHealthStatus_encode_bps  = (mHealthStatus_encoder_output_bytecount * 8) / (mHealthStatusMonitorInterval/1000);
							mHealthStatus_decode_fps  = mHealthStatus_decoder_output_framecount   / (mHealthStatusMonitorInterval/1000);
						
							WseLog.i("StatusController", "[H STAT] preview fps:" + mHealthStatus_preview_fps);
							WseLog.i("StatusController", "[H STAT] encoder fps:" + mHealthStatus_encode_fps + ", bitrate:" + mHealthStatus_encode_bps);
							WseLog.i("StatusController", "[H STAT] decoder fps:" + mHealthStatus_decode_fps);
						
							// Only the per-period accumulators are cleared; frame_count and the
							// key-frame counters carry over.
							mHealthStatus_preview_framecount = 0;
							mHealthStatus_encoder_output_framecount    = 0;
							mHealthStatus_encoder_output_bytecount     = 0;
							mHealthStatus_decoder_output_framecount = 0;
						}
						
						// Reschedules the next period; stopHealthStatus removes this message to
						// end the cycle.
						m_MsgHandler.sendEmptyMessageDelayed(EVNET_HEALTH_STATUS__MONITOR, mHealthStatusMonitorInterval);
						break;
					}
					case EVNET_HEALTH_STATUS__MONITOR_INSTANT:
					{
						int key = msg.arg1;
						int value = msg.arg2;
						
						switch(key)
						{
						case KEY_HEALTH_STATUS_PREVIEW_RESOLUTION:
							// Reverses the packing: shifting right by 16 gives the width and
							// masking with 0xFFFF gives the height, so 83886800 becomes 1280 and
							// 720.
							mHealthStatus_preview_width  = (value >> 16);
							mHealthStatus_preview_height = (value & 0xFFFF);
							
							WseLog.i("StatusController", "[H STAT] preview size:" + mHealthStatus_preview_width + "x" + mHealthStatus_preview_height);
							break;
						case KEY_HEALTH_STATUS_ENCODER_OUTPUT_RESOLUTION:
							mHealthStatus_encode_width  = (value >> 16);
							mHealthStatus_encode_height = (value & 0xFFFF);
							
							WseLog.i("StatusController", "[H STAT] encode size:" + mHealthStatus_encode_width + "x" + mHealthStatus_encode_height);
							break;
						case KEY_HEALTH_STATUS_DECODER_OUTPUT_RESOLUTION:
							mHealthStatus_decode_width  = (value >> 16);
							mHealthStatus_decode_height = (value & 0xFFFF);
							
							WseLog.i("StatusController", "[H STAT] decode size:" + mHealthStatus_decode_width + "x" + mHealthStatus_decode_height);
							break;
						default:
							break;
						}

						break;
					}
					default:
						break;
				}
			}
		};

		Looper.loop();		
	}		
	
	
}
