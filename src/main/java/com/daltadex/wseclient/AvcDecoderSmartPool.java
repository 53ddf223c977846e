package com.daltadex.wseclient;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This is a smart pool for AvcDecoder.
 */

public class AvcDecoderSmartPool {
	private AvcDecoder mHost = null;
	
	//The capacity of the decode buffer pool (clean queue size + dirty queue size).
	//When it is reached and the clean queue is empty, the dirty queue is shrunk to its last key frame.
	private int mCapacity = 90;
	
	//This is queue for clean buffers. 
	//Their data has been consumed, so they are waiting for coming data 
	private Queue<VideoBufferInfo> mDecodeBuffers_clean = null;
	
	//This is queue for dirty buffers.
	//They have data in them and they are not yet decoded.
	private Queue<VideoBufferInfo> mDecodeBuffers_dirty = null;
	
	private final String TAG = "AvcDecoderInputBufferPool";
	
	private int mCleanPer = 0;
	
	private boolean mFreezeInput = false;
	
	public static final int STRATEGY_ONE_INPUT_X_OUTPUT = 1;
	public static final int STRATEGY_X_INPUT_X_OUTPUT = 2;
	public static final int STRATEGY_X_INPUT_ONE_OUTPUT = 3;
	
	//The guard line for memory pool is 10M.
	private static final int MEMORY_GUARD_LINE = (10*1024*1024);
	
    /**
     * Creates the pool with empty clean and dirty queues.
     * @param host : the host (which is just the AvcDecoder object)
     */
	public AvcDecoderSmartPool(AvcDecoder host)
	{
		mHost = host;
		mDecodeBuffers_clean = new LinkedList<VideoBufferInfo>();
		mDecodeBuffers_dirty = new LinkedList<VideoBufferInfo>();
		mCleanPer = 0;
		mFreezeInput = false;
	}
	
	public synchronized void release()
	{
		WseLog.i(TAG, "[WAVE]release");
		//Just release them.
		if(mDecodeBuffers_clean != null)
		{
			WseLog.i(TAG, "[WAVE]release, clean size:" + mDecodeBuffers_clean.size());
			Iterator<VideoBufferInfo> ite = mDecodeBuffers_clean.iterator();
			while(ite.hasNext()){
				VideoBufferInfo info = ite.next();
				info.buffer = null;
				ite.remove();
			}//while
			mDecodeBuffers_clean.clear();
			mDecodeBuffers_clean = null;
		}
		if(mDecodeBuffers_dirty != null)
		{
			WseLog.i(TAG, "[WAVE]release, dirty size:" + mDecodeBuffers_dirty.size());
			Iterator<VideoBufferInfo> ite = mDecodeBuffers_dirty.iterator();
			while(ite.hasNext()){
				VideoBufferInfo info = ite.next();
				info.buffer = null;
				ite.remove();
			}//while
			mDecodeBuffers_dirty.clear();
			mDecodeBuffers_dirty = null;
		}
		// The tracked pool volume is reset because every buffer was just dropped.
		StatusController.instance().resetMemoryPool(StatusController.KEY_MEMORY_POOL_UPDATE_DECODER);
	}

	public void setCapacity(int capacity)
	{
		mCapacity = capacity;
	}
	
	/**
	 * Deal with a frame from network to MediaCodec.
	 * 1. This function put the data buffer and the timestamp as well as the total length 
	 * into the back of the input pool's dirty queue, this is "queueEnd".
	 * 2. If the capacity (dirty + clean) of the pool has been reached and the clean queue is empty,
	 *    the dirty queue is shrunk to its last key frame. If there is no key frame, input is frozen
	 *    until the next key frame arrives.
	 * 3. If the clean queue is empty, a new VideoBufferInfo is created; otherwise one is taken 
	 *    from the head of the clean queue.
	 * 
	 * Every memory allocation of the pool is reported to StatusController here. 
	 * 
	 * @param bytes the buffer of the new frame
	 * @param len the total length of the frame, in Byte 
	 * @param timestamp the timestamp of the frame
	 * @param flag the frame flag (2 marks a key frame)
	 * @return 0 if everything is OK.
	 */
	public synchronized int queueEnd(byte[] bytes, int len, long timestamp, int flag)
	{
		// Each failure has its own code: 1 no host, -3 released, -7 frozen drop, -5 frozen now, -1
		// memory limit.
		if(mHost == null)
			return 1;
		
		
		if(mDecodeBuffers_dirty == null || mDecodeBuffers_clean == null)
			return -3;
		
		// While frozen, every frame but a key frame (flag 2) is dropped; a key frame first
		// recycles all dirty buffers so decoding restarts from it.
		if(mFreezeInput)
		{
			if(flag != 2)
			{
				WseLog.w(TAG, "queueEnd, drop the frame because input is still freezed");
				return -7;
			}
			else
			{
				WseLog.w(TAG, "[WAVE]queueEnd, defreeze input, data len=" + len);
				// recycle also clears mFreezeInput, so the key frame is then queued normally.
				recycle();
			}
		}
		
		//If input capacity is too big, we have to shrink before queuing a new buffer,
		//to decrease the probability of out of memory on low-memory devices.
		if( (mDecodeBuffers_clean.size() + mDecodeBuffers_dirty.size()) >= mCapacity && 
			mDecodeBuffers_clean.isEmpty())
		{
			// Shrink returns the clean size, which is 0 only when no key frame was found, since
			// only then is nothing moved; input then freezes and this frame is dropped.
			int left_clean = shrink();
			if(left_clean == 0)
			{
				WseLog.w(TAG, "[WAVE]queueEnd, freeze input and wait for next key frame!");
				mFreezeInput = true;
				return -5;
			}
			else
				WseLog.w(TAG, "[WAVE]queueEnd, after shrink clean left:" + left_clean);
		}
		
		//poll a info from clean queue.
		VideoBufferInfo info = mDecodeBuffers_clean.poll();
		
		if(info == null)
		{
			//The clean queue is empty, e.g. on the first frame or while the pool is still growing,
			//so create a new VideoBufferInfo.
			info = new VideoBufferInfo();
			info.buffer = null;
			info.size = 0;
			info.timestamp = 0;
			info.type = 0;
			info.width = 0;
			info.height = 0;
			
			WseLog.d(TAG, "[WAVE]queueEnd, DC size may increase to " + (mDecodeBuffers_dirty.size()+1));
			
		}
		
		
		if(info.buffer == null)
		{
			int leLen = 0;
			//Refuse the new allocation if the pool memory is at risk.
			if(isMemoryOverflowRisky() == true)
			{
				WseLog.w(TAG, "[WAVE]queueEnd, memory at risky, so discard the new alloc request  --- last protection");
				info = null;
				return -1;
			}
			else
			{
				//Allocate with extra room to avoid later reallocations.
				leLen = len + 16 * 1024;
				info.buffer = new byte[leLen];
				StatusController.instance().updateMemoryPoolVolume(StatusController.KEY_MEMORY_POOL_UPDATE_DECODER, leLen);
			}
		}
		else if(len > info.buffer.length)
		{
			int delta = 0;
			//Drop the buffer instead of growing it if the pool memory is at risk.
			if(isMemoryOverflowRisky() == true)
			{
				// The dropped array's full length is subtracted, since the buffer is detached and
				// never reaches either queue.
				delta = 0 - info.buffer.length;
				WseLog.w(TAG, "[WAVE]queueEnd, memory at risky, so discard the realloc request  --- last protection");
				StatusController.instance().updateMemoryPoolVolume(StatusController.KEY_MEMORY_POOL_UPDATE_DECODER, delta);
				
				info.buffer = null;
				info = null;
				return -1;
			}
			else
			{
	            // Only the growth is reported, so the pool volume tracked under
	            // KEY_MEMORY_POOL_UPDATE_DECODER stays equal to the sum of live array lengths.
	            delta = len - info.buffer.length;
				info.buffer = null;
				info.buffer = new byte[len];
				StatusController.instance().updateMemoryPoolVolume(StatusController.KEY_MEMORY_POOL_UPDATE_DECODER, delta);
			}
		}
		
		// The array is sized from len alone, so bytes must hold at least len bytes.
		System.arraycopy(bytes, 0, info.buffer, 0, len);
		
		info.size = len;
		info.timestamp = timestamp;
		info.flag = flag;
		
		mDecodeBuffers_dirty.add(info);
		
		// The clean ratio is logged only when it lands on a multiple of 5% and differs from the
		// last logged value; e.g. 9 clean of capacity 90 gives 10%. The zero check keeps the
		// division safe after setCapacity(0).
		if (mCapacity != 0)
		{
	        int clean_percentage = (mDecodeBuffers_clean.size() * 100) /mCapacity;
	        if (clean_percentage % 5 == 0 && clean_percentage != mCleanPer)
	        {
	        	mCleanPer = clean_percentage;
	        	WseLog.d(TAG, "[WAVE]queueEnd, clean percentage: " + clean_percentage + "%, capacity: " + mCapacity);
	        }
		}
		
		return 0;
	}
	
	/**
	 * This function feeds the buffers of the dirty queue to the decoder, 
	 * according to the given strategy.
	 * 
	 * With STRATEGY_ONE_INPUT_X_OUTPUT, the head of the dirty queue is moved to the 
	 * clean queue only when the decoder reports it was consumed.
	 * 
	 * @return : the decode result. 
	 *           < 0 : something wrong.
	 */
	public synchronized int dequeueTop(int strategy)
	{
		if(mHost == null)
			return -40;
		
		if(mDecodeBuffers_dirty == null || mDecodeBuffers_clean == null)
			return -40;
		
		int dec_ret = 0;
		switch(strategy)
		{
		case STRATEGY_X_INPUT_X_OUTPUT:
			// decodeSeveral gets both queues so it can move consumed buffers from dirty to clean
			// itself.
			dec_ret = mHost.decodeSeveral(mDecodeBuffers_dirty, mDecodeBuffers_clean, true, true);
			break;
		case STRATEGY_X_INPUT_ONE_OUTPUT:
			// Its result is ignored here; only the single output decode is returned.
			mHost.decodeSeveral(mDecodeBuffers_dirty, mDecodeBuffers_clean, true, false);
			dec_ret = mHost.decodeOneOutput();
			break;
		case STRATEGY_ONE_INPUT_X_OUTPUT:
			VideoBufferInfo info = mDecodeBuffers_dirty.peek();
			if(info != null)
			{
				// Flag 105 is cleared to 0 before the buffer reaches the decoder.
				clearUserDefinedFlag(info);
				
				//Feed the head of the dirty queue to the decoder.
				dec_ret = mHost.decodeOneInputXOutput(info);
				// Bit 0x10 of a non-negative result means the decoder took the input; without it
				// the frame stays at the head of the dirty queue and is fed again on the next
				// call.
				if(dec_ret >= 0 && (dec_ret & AvcUtils.R_BUFFER_INPUT_OK) != 0)
				{
					//Only when the decoder consumed the input, move it to the clean queue
					mDecodeBuffers_dirty.poll();
					mDecodeBuffers_clean.add(info);
				}
			}//if(info != null)
			break;
		default:
			break;
		}//switch

		return dec_ret;
	}
	
	static public void clearUserDefinedFlag(VideoBufferInfo info)
	{
		switch(info.flag)
		{
		case AvcDecoder.BUFFER_FLAG_SLICE_IDR:
  			info.flag = 0;
  			break;
  		default:
  			break;
		};
	}

	public synchronized void flush()
	{
		WseLog.i(TAG, "flush");

		// Cleared buffers are dropped, so their arrays leave the tracked pool volume.
		for(VideoBufferInfo info : mDecodeBuffers_clean)
			StatusController.instance().updateMemoryPoolVolume(StatusController.KEY_MEMORY_POOL_UPDATE_DECODER, 0 - info.buffer.length);
		for(VideoBufferInfo info : mDecodeBuffers_dirty)
			StatusController.instance().updateMemoryPoolVolume(StatusController.KEY_MEMORY_POOL_UPDATE_DECODER, 0 - info.buffer.length);
		mDecodeBuffers_clean.clear();
		mDecodeBuffers_dirty.clear();
	}
	
	public synchronized int shrink()
	{
		WseLog.i(TAG, "shrink");
		VideoBufferInfo lastkey = findLastKeyFrameInStore();
		
		if(lastkey == null)//There is no keyframe, just stop
		{
			WseLog.i(TAG, "shrink, there is no key frame in dirty region");
			return 0;
		}
		
		//Move every buffer before the last key frame of the dirty queue to the clean queue.
		WseLog.i(TAG, "shrink, there is a key frame, so shrink to it!");
		Iterator<VideoBufferInfo> ite = mDecodeBuffers_dirty.iterator();
		while(ite.hasNext()){
			VideoBufferInfo info = ite.next();
			// The last key frame and everything after it stay dirty, so the decoder resumes from a
			// frame it can decode alone.
			if(info.equals(lastkey)){
				break;//should be clipped from here, but not include this node.
			}
			mDecodeBuffers_clean.add(info);
			ite.remove();
		}//while
		
		return mDecodeBuffers_clean.size();
	}
	
	//Returns the last key frame (flag == 2) of the dirty queue, logging its NAL type and the one after it.
	private VideoBufferInfo findLastKeyFrameInStore()
	{
		int index = 0;
        VideoBufferInfo findit = null;
		Iterator<VideoBufferInfo> ite = mDecodeBuffers_dirty.iterator();
		while(ite.hasNext()){
			index++;
			VideoBufferInfo info = ite.next();
			if(info.flag == 2)
			{
				findit = info;
				// Only the first info.size bytes hold the frame; the rest of the array is leftover
				// headroom.
				ByteBuffer byteb = ByteBuffer.wrap(info.buffer, 0, info.size);
				int offset = AvcUtils.goToPrefix(byteb);
				if (0 != offset)
		        {
		        	int nal_type = AvcUtils.getNalType(byteb);
		        	WseLog.d(TAG, "findLastKeyFrameInStore debug, step 1: nal_type=" + nal_type + ", index=" + (index-1));
		        }
				
				// This step consumes the following element, so a key frame directly after another
				// key frame is taken as the last one here.
				if(ite.hasNext())//Also log the frame following the key frame.
				{
					index++;
					info = ite.next();
					if(info.flag == 2)
						findit = info;
					byteb = ByteBuffer.wrap(info.buffer, 0, info.size);
					offset = AvcUtils.goToPrefix(byteb);
					if (0 != offset)
			        {
			        	int nal_type = AvcUtils.getNalType(byteb);
			        	WseLog.d(TAG, "findLastKeyFrameInStore debug, step 2: nal_type=" + nal_type + ", index=" + (index-1));
			        }
				}
			}//info.flag
		}//while
		
		WseLog.d(TAG, "findLastKeyFrameInStore debug over");
		return findit;
	}
	
	public synchronized void recycle()
	{
		if(mDecodeBuffers_dirty == null)
		{
			WseLog.e(TAG, "recycle, mDecodeBuffers_dirty is null. released?");
			return;
		}

		Iterator<VideoBufferInfo> ite = mDecodeBuffers_dirty.iterator();
		while(ite.hasNext()){
			VideoBufferInfo info = ite.next();
			// Size is reset to the whole array length so a recycled buffer no longer describes its
			// old frame.
			info.size = info.buffer.length;
			mDecodeBuffers_clean.add(info);
			ite.remove();
		}//while
		
		mFreezeInput = false;
		
		WseLog.i(TAG, "recycle, clean size=" + mDecodeBuffers_clean.size());
	}
	
	private boolean isMemoryOverflowRisky()
	{
		int current_pool_size = StatusController.instance().queryMemoryPoolVolume(StatusController.KEY_MEMORY_POOL_UPDATE_DECODER);		
		
		if(current_pool_size > MEMORY_GUARD_LINE)
		{
			WseLog.w(TAG, "isMemoryOverflowRisky is TRUE, current_pool_size=" + current_pool_size);
			return true;
		}
		return false;
	}
}
