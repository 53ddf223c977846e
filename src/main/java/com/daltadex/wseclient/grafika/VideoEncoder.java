/*
 * Wraps an Android MediaCodec H.264 encoder that takes frames drawn into its input Surface and
 * hands the encoded stream to a callback, one NAL record at a time, using records borrowed from an
 * ObjectPool. createVideoEncoder builds the object and runs configure, which queries encoder
 * capabilities, chooses bitrate mode and profile, creates the input surface and starts the codec.
 * flush is then polled to drain every ready output buffer into outputBitstream: codec-config
 * buffers only refresh the cached SPS and PPS, and each key frame is sent after those cached sets.
 * release stops and frees the codec and surface; one byte array backs every delivered record, so a
 * callback that keeps it sees it overwritten by the next output.
 */
package com.daltadex.wseclient.grafika;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.daltadex.wseclient.AvcUtils;
import com.daltadex.wseclient.StatusController;
import com.daltadex.wseclient.SvcEncodeOutputParam;
import com.daltadex.wseclient.WseLog;
import com.daltadex.wseclient.util.ObjectPool;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Serves callers through SurfaceEncoder and receives statistics strings back from its own
 * EncodeMonitor through EncodeMonitorCallback.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class VideoEncoder implements SurfaceEncoder, EncodeMonitor.EncodeMonitorCallback {	
    /**
     * Called once per delivered NAL unit; the encoder argument identifies which VideoEncoder
     * produced it.
     */
    public interface VideoEncodeCallback{
    	abstract void onDataOutput(SvcEncodeOutputParam param, VideoEncoder encoder);
    }
	/**
	 * configure takes a codecType argument but its body never reads it; the codec is always chosen
	 * by MIME_TYPE.
	 */
	public static final int CODEC_TYPE_ENCODER_AVC = 0;
	
	VideoEncodeCallback mCallback = null;
	private static final String TAG = "VideoEncoder";
	
    // parameters for the encoder
    public static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    /**
     * Only createVideoEncoder uses this value; configure itself falls back to 15 when given a
     * non-positive fps.
     */
    private static final int FRAME_RATE = 30;             // 30fps
    /**
     * Passed as KEY_I_FRAME_INTERVAL, which MediaCodec reads in seconds; forceKeyFrame can request
     * a sync frame sooner.
     */
    private static final int IFRAME_INTERVAL = 15;        // 15 seconds between I-frames
    /**
     * A zero timeout makes dequeueOutputBuffer return at once, so flush never waits for output.
     */
    private static final int TIMEOUT_USEC = 0;

    /**
     * Size of the SPS and PPS caches that restoreSpecificData copies into.
     */
    private static final int MAX_PARAMETER_SET_LENGTH = 64;
    /**
     * Initial size only; outputBitstream grows the array to size + 1024 when a buffer is larger,
     * e.g. a 300000-byte frame gives 301024.
     */
    private static final int MAX_VCL_NAL_SIZE    =  256*1024; //256KByte
    
    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private EncodeMonitor mMonitor;    


    /**
     * Created in configure and reused for every dequeue; outputBitstream reads offset and size
     * from this field, which is the same object it is passed.
     */
    private MediaCodec.BufferInfo mBufferInfo;

    private int mWidth = 0;
    private int mHeight = 0;
    private int mBitrate = 0;
    private int mFrameRate = 0;

    /**
     * Hold the parameter sets from the latest codec-config buffer, each starting at its start
     * code, because restoreSpecificData backs up by the prefix and header lengths.
     */
    private byte[] mSpsByteArray;
    private byte[] mPpsByteArray;
    private int    mSpsLength;
    private int    mPpsLength;
    
    private byte[] mVCLNalByteArray;    
    /**
     * Zero means no output yet; set from the low bits of the clock at first output so the size is
     * logged once per configure, and reset by release.
     */
    private int debugFirstOutput;    
    
    /**
     * Overwritten by configure with the caller's profilelevel.
     */
    private int mProfileLevel = 4382762;
    /**
     * Supplies one record per outputBitstream call; if the pool returns null that output is
     * dropped.
     */
    private ObjectPool<SvcEncodeOutputParam> mOutputParamPool;
    
    
    /**
     * Closed and cleared by release; FOS() exposes it.
     */
    private FileOutputStream mFOS = null;
    /**
     * Only createVideoEncoder calls this; the codec, surface and buffer info stay null until
     * configure runs.
     */
    private VideoEncoder(ObjectPool<SvcEncodeOutputParam> outputParamPool, VideoEncodeCallback callback){
        mEncoder = null;
        mInputSurface = null;
        mBufferInfo = null;
    	mOutputParamPool = outputParamPool;
    	mCallback = callback;
        mSpsByteArray = new byte[MAX_PARAMETER_SET_LENGTH];
        mPpsByteArray = new byte[MAX_PARAMETER_SET_LENGTH];
        mVCLNalByteArray = new byte[MAX_VCL_NAL_SIZE];
        mPpsLength = 0;
        mSpsLength = 0;
        mFOS = null;
        debugFirstOutput = 0;
    }
	
    @Override
	public Surface getSurface() {
		return getInputSurface();
	}


	/**
	 * Shared across flush calls so dequeue failures are logged on the 1st, 101st, 201st and so on.
	 */
	private int mExceptionDequeueLog = 0;
    /**
     * Drains everything the codec has ready without blocking: the loop ends at
     * INFO_TRY_AGAIN_LATER or at the first dequeue exception, and each real buffer is delivered,
     * counted by the monitor and released.
     */
    @Override
	public void flush() {
        ByteBuffer[] encoderOutputBuffers = null;
        try {
        	encoderOutputBuffers = mEncoder.getOutputBuffers();
        } catch (IllegalStateException e){
        	WseLog.w(TAG, "flush exception: " + e.toString());
        	return;
        }
        
        while (true) {
            int encoderStatus = 0;            
            try {
            	encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            }
            catch (Exception e){
            	// log only every 100th failure to avoid flooding
            	if(mExceptionDequeueLog % 100 == 0){
            		WseLog.w(TAG, "flush exception dequeueOutputBuffer." + e.toString());
            	}
            	mExceptionDequeueLog++;
            	return;
            }
            
            // The other negative status codes only refresh buffers or log, and the loop keeps
            // going after them.
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.d(TAG, "Output format changed: " + newFormat.toString());
            } else if (encoderStatus < 0) {
                Log.e(TAG, "unexpected error from encoder: " + encoderStatus);
            } else { // encoderStatus >= 0
				if(debugFirstOutput == 0){
					debugFirstOutput = (int) System.currentTimeMillis();
					WseLog.i(TAG, "1st AVC output " + mWidth + "x" + mHeight);
				}


                // Indexes the array fetched before the loop, or refetched after
                // INFO_OUTPUT_BUFFERS_CHANGED.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    Log.e(TAG, "output is null");
                }
                
                // Zero-size buffers are released without reaching the callback or the monitor.
                if (mBufferInfo.size != 0) {
                    outputBitstream(mBufferInfo, encodedData);

                    mMonitor.onEncodeOutput(mBufferInfo.size,
                                            mBufferInfo.presentationTimeUs);
                }
               

                // Returning the buffer lets the codec reuse it, so this must follow
                // outputBitstream, which has already copied the bytes out.
                mEncoder.releaseOutputBuffer(encoderStatus, false);
                
                // Records the time of the latest encoder output for StatusController.
                StatusController.instance().updateLastMoment(
                		StatusController.KEY_LAST_MOMENT__ENCODER_OUTPUT, System.currentTimeMillis());
            }
        }
    }
    
    
    /**
     * Every failure (create, configure, start, sleep) is logged and returns early, so getSurface
     * can then return null or the surface of a codec that never started.
     */
    @Override
	public void configure(
    	int codecType,
    	int width,
		int height,
		int bitrate,
		int fps,
		int profilelevel
    )
    {	
    
    	// Takes the first encoder listing video/avc; it is used only for the capability checks
    	// below, while the codec itself is created by type.
    	mCodecInfo = selectCodec(MIME_TYPE);
    	if (mCodecInfo == null) {
    		Log.e(TAG, "mCodecInfo is null");
    	}
    
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        // A non-positive fps becomes 15, e.g. fps 0 configures 15 fps.
        mFrameRate = (fps > 0)? fps: 15;

        mProfileLevel = profilelevel;

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        mBufferInfo = new MediaCodec.BufferInfo();

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
        		MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        
        // CBR is preferred, then VBR, and both need API 21 because isBitrateModeSupported exists
        // from Lollipop on; a device that supports only VBR gets VBR, and older devices get just
        // the bitrate.
        if (isConstantBitRateSupported() && lollipopOrHigher()) {
        		format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        		Log.d(TAG, "configure bitrate mode explictly: CBR");
				format.setInteger("ts-schema", 2);
        } else if(isVariableBitRateSupported() && lollipopOrHigher()){
        		format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        		Log.d(TAG, "configure bitrate mode explictly: VBR");
				format.setInteger("ts-schema", 2);
        }else{
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			Log.d(TAG, "configure bitrate mode implictly: only bitrate is set");
        }

		// profile_idc is in bits 16..23 of profilelevel; 100 and above means High profile
		if (isHighProfileSupported() && ((profilelevel & 0x00FF0000) >> 16) >= 100){
			// For example profilelevel 0x640028 gives 0x64 = 100, so High profile is set; the
			// level is always 5.2, whatever the low bits hold.
			format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
			format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel52);
			Log.i(TAG, "configure profile level, set key KEY_PROFILE:" + profilelevel 
				+ ", HPsupported:" + isHighProfileSupported() + "format:" + format);
		}
		
        WseLog.d(TAG, "configure encode format: "+ width + "x" + height + "@" + mFrameRate
        	  + "_" + bitrate);        
        
        // A codec left from an earlier configure is reused; release sets it to null, so a later
        // configure creates a new one.
        if (null == mEncoder)
        {
            try {
                mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            } catch (IOException e) {
                Log.e(TAG, "create encode fail: " + e.toString());
                return;
            }
        }
        
        try{
    	  mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }catch(IllegalStateException e){
        	Log.e(TAG, "configure encode fail: " + e.toString() + " current format = "+ format.toString());
        	return;
        }
        // MediaCodec allows createInputSurface only between configure and start, hence this
        // position.
        mInputSurface = mEncoder.createInputSurface();      
        
        // A new monitor per configure, sized to this resolution and reporting back through
        // onEncodeStatistics.
        mMonitor = new EncodeMonitor(mWidth, mHeight, this);
        
        Log.d(TAG, "configure, start MediaCodec");
        try{
            mEncoder.start();
        }catch(IllegalStateException e){
        	Log.e(TAG, "start encode fail: " + e.toString());
        	return;
        }
        try{
            // Blocks the calling thread for 100 ms after start; an interrupt only logs, and the
            // codec stays started.
            Thread.sleep(100);
        }catch(InterruptedException e){
        	WseLog.e(TAG, e.toString());
        	return;
        }
    }
    
    public Surface getInputSurface(){
    	return mInputSurface;
    }
    
    /**
     * The requested sync frame comes back through flush as a key frame, which outputBitstream
     * precedes with the cached SPS and PPS; nothing happens before configure has created a codec.
     */
    @Override
	public void forceKeyFrame(){
    	WseLog.i(TAG, "forceKeyFrame, resolution = " + mWidth + "x" + mHeight);
	    // request key frame
		Bundle b = new Bundle();
		b.putInt(android.media.MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
		if (null != mEncoder) {
			mEncoder.setParameters(b);
		}
	}
    
    /**
     * Only stores the value for bitrate(); the running codec is not given the new rate.
     */
    @Override
	public void setBitrate(int bitrate){
    	mBitrate = bitrate;
	}
    
    /**
     * Only stores the value for frameRate(); the codec keeps the rate chosen in configure.
     */
    @Override
	public void setFrameRate(int fps){
    	mFrameRate = fps;
	}
    
    @Override
	public int frameRate(){
    	return mFrameRate;
	}
    
    /**
     * Releases the surface first, then stops and frees the codec; a failed stop is logged and
     * release still runs, so the object can be configured again.
     */
    @Override
	public void release(){
        Log.d(TAG, "release, release MediaCodec");        
        
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        
	    if (null != mEncoder){
	    	try{
	    		mEncoder.stop();
	    	}catch(IllegalStateException e)
	    	{
	    		Log.e(TAG, "Mediacodec stop failed "+e.toString());
	    	}
            mEncoder.release();
            mEncoder = null;
        }
        
        mMonitor = null;               
        debugFirstOutput = 0;
        if (mFOS != null) {
        	try {
				mFOS.close();
			} catch (IOException e) {
	
				e.printStackTrace();
			}
        	mFOS = null;
        }
	}
    
    @Override
	public int width(){
    	return mWidth;
	}
    
    @Override
	public int height(){
    	return mHeight;
	}
    
    @Override
	public int bitrate(){
    	return mBitrate;
	}
    
    @Override
    public int profileLevel(){
    	return mProfileLevel;
    }
    
  
    public FileOutputStream FOS() {
		return mFOS;
	}

	/**
     * open to outside, make another I frame and SPS.
     * */
    public void requsetKeyFrameSoon() {
		// Same sync-frame request as forceKeyFrame, without the log line.
		Bundle b = new Bundle();
		b.putInt(android.media.MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
		if (null != mEncoder) {
			mEncoder.setParameters(b);
		}
    }

    /**
     * For a key frame the callback gets three calls in order, SPS, PPS and the frame, all on the
     * same record and array, with lastnal true only on the frame; a codec-config buffer only
     * refreshes the caches and delivers nothing.
     */
    protected void outputBitstream(MediaCodec.BufferInfo bufferInfo, ByteBuffer byteBuffer){

    	if ( null == mCallback)
    	{
    		return;
    	}
    	
		// Growing happens before the copy so byteBuffer.get below always fits.
		if (bufferInfo.size > mVCLNalByteArray.length) {
			mVCLNalByteArray = new byte[bufferInfo.size + 1024];
		}

        // Narrows the buffer to this output's bytes, so the parameter-set parser and the frame
        // copy see only them.
        byteBuffer.position(mBufferInfo.offset);
        byteBuffer.limit(mBufferInfo.offset + mBufferInfo.size);

        SvcEncodeOutputParam outputParam = mOutputParamPool.getObj();
        if (null == outputParam)
        {
        	WseLog.e(TAG, "Can't get output param from pool!!!");
        	return;
        }
        outputParam.data = mVCLNalByteArray; 

        //for codec header
        if (0 != (bufferInfo.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)){            
           // The boolean result is not checked; a buffer without SPS leaves the previous caches in
           // place.
           restoreSpecificData(byteBuffer);                  
        }
        else
        {           
            // These are the values for non-key frames. A key frame switches them to the IDR values,
            // matching the SPS and PPS sent ahead of it.
            int frameIdc = AvcUtils.FRAMEIDC_T0;
            int frameType = AvcUtils.videoFrameTypeP;
            if (0 != (bufferInfo.flags&MediaCodec.BUFFER_FLAG_KEY_FRAME))
            {
            	WseLog.i(TAG, "Get Keyframe,  deliver to native sink");
            	frameIdc = AvcUtils.FRAMEIDC_IDR;
            	frameType = AvcUtils.videoFrameTypeIDR;
            	
            	//send sps
                System.arraycopy(mSpsByteArray, 0, outputParam.data, 0, mSpsLength);
                outputParam.length = mSpsLength;
                // Microseconds become milliseconds, e.g. 1234567 us gives 1234.
                outputParam.timestamp = bufferInfo.presentationTimeUs/1000;
                outputParam.layerwidth = mWidth;
                outputParam.layerheight = mHeight;
                outputParam.nal_ref_idc = 1;
                outputParam.frame_idc = AvcUtils.FRAMEIDC_IDR;
                outputParam.frametype = AvcUtils.videoFrameTypeIDR;
                outputParam.nalcount = 1;
                outputParam.lastnal = false;
                outputParam.startbytecount = AvcUtils.START_PREFIX_LENGTH;
                mCallback.onDataOutput(outputParam, this); 
                
                //send pps
                System.arraycopy(mPpsByteArray, 0, outputParam.data, 0, mPpsLength);
                outputParam.length = mPpsLength;
                outputParam.timestamp = bufferInfo.presentationTimeUs/1000;
                outputParam.layerwidth = mWidth;
                outputParam.layerheight = mHeight;
                outputParam.nal_ref_idc = 1;
                outputParam.frame_idc = AvcUtils.FRAMEIDC_IDR;
                outputParam.frametype = AvcUtils.videoFrameTypeIDR;
                outputParam.nalcount = 1;
                outputParam.lastnal = false;
                outputParam.startbytecount = AvcUtils.START_PREFIX_LENGTH;
                mCallback.onDataOutput(outputParam, this);                
            }
            
            //send I/P frame
            byteBuffer.get(outputParam.data, 0, bufferInfo.size);
            outputParam.length = bufferInfo.size;
            outputParam.timestamp = bufferInfo.presentationTimeUs/1000;
            outputParam.layerwidth = mWidth;
            outputParam.layerheight = mHeight;
            outputParam.nal_ref_idc = 1;
            outputParam.frame_idc = frameIdc;
            outputParam.frametype = frameType;
            outputParam.nalcount = 1;
            // Only the frame itself is marked lastnal; the parameter sets before it are not.
            outputParam.lastnal = true;
            outputParam.startbytecount = AvcUtils.START_PREFIX_LENGTH;
            mCallback.onDataOutput(outputParam, this);                 
        }
        
    	// Clearing data keeps pooled records from pointing at the shared array.
    	outputParam.data = null;
    	mOutputParamPool.returnObj(outputParam);
    }

    /**
     * EncodeMonitor reports its statistics here; they are only logged.
     */
    @Override
    public void onEncodeStatistics(String stat) {
        WseLog.i(TAG, stat);
    }
    
    /**
     * Expects the buffer to hold an SPS followed by a PPS; after goToPrefix finds a start code the
     * position sits past the prefix and NAL header, which the subtractions undo. Example: SPS
     * start code at offset 0 and PPS start code at offset 20 give startpos 0, endpos 20 and
     * mSpsLength 20.
     */
    private boolean restoreSpecificData(ByteBuffer byteBuffer){    	
    	if ( 0 == AvcUtils.goToPrefix(byteBuffer) ) return false;
    	int nalType = AvcUtils.getNalType(byteBuffer);
    	    
    	int endpos = 0;
    	int startpos = 0;
    	if (AvcUtils.NAL_TYPE_SPS == nalType){
    		WseLog.d(TAG, "Parsing SpecificData: SPS nal fould!");
        	// get sps
    		startpos = byteBuffer.position()-AvcUtils.START_PREFIX_LENGTH-AvcUtils.NAL_UNIT_HEADER_LENGTH;
            if (0 != AvcUtils.goToPrefix(byteBuffer))
    		{  
                nalType = AvcUtils.getNalType(byteBuffer);
                if (AvcUtils.NAL_TYPE_PPS == nalType)
                {
                    WseLog.d(TAG, "Parsing SpecificData, PPS nal found!");
                    endpos = byteBuffer.position()-AvcUtils.START_PREFIX_LENGTH-AvcUtils.NAL_UNIT_HEADER_LENGTH;
                    
                    mSpsLength = endpos-startpos;
                    assert(mSpsLength<MAX_PARAMETER_SET_LENGTH);
                    
                    //backup current position
                    int prevPos = byteBuffer.position();
                    byteBuffer.position(startpos);
                    byteBuffer.get(mSpsByteArray, 0, mSpsLength);
                    byteBuffer.position(prevPos);
                    
                    // get pps
                    startpos = endpos;
                    
                    if (0 != AvcUtils.goToPrefix(byteBuffer)){
	                    nalType = AvcUtils.getNalType(byteBuffer);
	                    endpos = byteBuffer.position()-AvcUtils.START_PREFIX_LENGTH-AvcUtils.NAL_UNIT_HEADER_LENGTH;
	                    mPpsLength = endpos-startpos;                        
                    }else{
                    	// With no start code after the PPS, the PPS runs up to wherever goToPrefix
                    	// left the position.
                    	mPpsLength = byteBuffer.position()-startpos;
                    }              
                    assert(mPpsLength<MAX_PARAMETER_SET_LENGTH);
                    prevPos = byteBuffer.position();
                    byteBuffer.position(startpos);
                    byteBuffer.get(mPpsByteArray, 0, mPpsLength);
                    byteBuffer.position(prevPos);
                    //sps and pps ok
                    return true;
                }else{
                	// An SPS followed by anything but a PPS throws, and nothing in flush catches
                	// it.
                	throw new  UnsupportedOperationException("SPS is not followed by PPS, nal type :" + nalType);
                }
            }
    	}else{
    		// A codec-config buffer starting with another NAL type is logged and the caches are
    		// kept.
    		WseLog.e(TAG, "Parsing codec frame, AVC NAL type: " + nalType);
    	}

    	return false;
    }
    
    /**
     * The only way to construct the class; the encoder is returned even if configure failed, so
     * callers can check getSurface for null.
     */
    public static VideoEncoder createVideoEncoder(
    	int codecType,
    	int width,
		int height,
		int bitrate,
		int profilelevel,
		ObjectPool<SvcEncodeOutputParam> outputPool,
		VideoEncodeCallback callback){
    	VideoEncoder encoder = new VideoEncoder(outputPool, callback);
    	// The frame rate is always FRAME_RATE (30) here, whatever later calls say.
    	encoder.configure(codecType, width, height, bitrate, FRAME_RATE, profilelevel);
    	return encoder;
    }

    private boolean lollipopOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Set by configure; when no AVC encoder is found it stays null and every capability check
     * returns false, so neither a bitrate mode nor a profile is set.
     */
    private MediaCodecInfo mCodecInfo;

    /**
     * Checks CBR support only on API 21 and above, where getEncoderCapabilities exists.
     */
    private boolean isConstantBitRateSupported() {
        boolean isConstantBitRateSupported = false;
        if (lollipopOrHigher() && mCodecInfo != null) {
            isConstantBitRateSupported = mCodecInfo
                    .getCapabilitiesForType(MIME_TYPE)
                    .getEncoderCapabilities().isBitrateModeSupported(MediaCodecInfo
                            .EncoderCapabilities.BITRATE_MODE_CBR);
        }
		Log.d(TAG, "isConstantBitRateSupported=" + isConstantBitRateSupported);
        return isConstantBitRateSupported;
    }

	private boolean isVariableBitRateSupported() {
        boolean isVariableBitRateSupported = false;
        if (lollipopOrHigher() && mCodecInfo != null) {
            isVariableBitRateSupported = mCodecInfo
                    .getCapabilitiesForType(MIME_TYPE)
                    .getEncoderCapabilities().isBitrateModeSupported(MediaCodecInfo
                            .EncoderCapabilities.BITRATE_MODE_VBR);
        }
		Log.d(TAG, "isVariableBitRateSupported=" + isVariableBitRateSupported);
        return isVariableBitRateSupported;
    }
	
 	/**
 	 * Walks MediaCodecList in its order and returns the first encoder whose types include
 	 * mimeType, compared case-insensitively, or null if none does.
 	 */
 	private MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) 
			{
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                // The capabilities fetched here are discarded; only the type comparison decides
                // the match.
                codecInfo.getCapabilitiesForType(types[j]);
                if (types[j].equalsIgnoreCase(mimeType)) 
				{
                    return codecInfo;
                }
            }
        }

        return null;
    }

    /**
     * True when any profile/level pair the encoder lists is AVC High, whatever its level.
     */
    private boolean isHighProfileSupported() {
        boolean isHighProfileSupported = false;
        if (mCodecInfo != null) {
            MediaCodecInfo.CodecCapabilities codecCapabilities = mCodecInfo
                    .getCapabilitiesForType(MIME_TYPE);
            for (MediaCodecInfo.CodecProfileLevel level : codecCapabilities.profileLevels) {
                if (level.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                    isHighProfileSupported = true;
                    break;
                }
            }
        }
        Log.i(TAG, "isHighProfileSupported=" + isHighProfileSupported);
        return isHighProfileSupported;
    }

}
