/*
 * Translates color format codes from MediaCodec and ImageFormat into one shared set of CS_ codes,
 * and maps MediaCodec codes to ImageFormat values. It also reports bytes per pixel for 4:2:0 YUV,
 * forwards downsampling and cropping to LeJNI, and joins two byte arrays into a third.
 */
package com.daltadex.wseclient;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;

import java.io.FileOutputStream;

class RawUtils {

	/**
	 * The unique mappers below return CS_UNKNOWN for any code they do not handle.
	 */
	public static final int CS_UNKNOWN = 0;
	public static final int CS_I420 = 1;
	public static final int CS_YV12 = 2;
	public static final int CS_NV12 = 3;
	public static final int CS_NV21 = 4;
	public static final int CS_YUY2 = 5;
	
	public static final int CS_RGB24 = 6;
	public static final int CS_BGR24 = 7;
	public static final int CS_RGB24Flip = 8;
	public static final int CS_BGR24Flip = 9;
	
	public static final int CS_RGBA32 = 10;
	public static final int CS_BGRA32 = 11;
	public static final int CS_ARGB32 = 12;
	public static final int CS_ABGR32 = 13;	
	public static final int CS_RGBA32Flip = 14;
	public static final int CS_RBGRA32Flip = 15;
	public static final int CS_ARGB32Flip = 16;
	public static final int CS_ABRG32Flip = 17;
	
	private static FileOutputStream mFOS = null;

	
	/**
	 * Returns 1.5 for the four 4:2:0 YUV codes, because a full Y plane plus two quarter-size
	 * chroma planes average 1.5 bytes per pixel. For example, 640x480 needs 460800 bytes. Every
	 * other code, including YUY2 and the RGB ones, returns 0.
	 */
	public static float BytesPerPixel(int unique_format){
		float bpc = 0.0f;
    	switch(unique_format){
    	case RawUtils.CS_I420:
    	case RawUtils.CS_YV12:
    	case RawUtils.CS_NV12:
    	case RawUtils.CS_NV21:
    		bpc = 1.5f;
    		break;
    	}
    	
    	return bpc;
    }
    
	/**
	 * Planar becomes I420 and packed planar becomes YV12. The generic, TI and QCOM semi-planar
	 * codes become NV12, and packed semi-planar becomes NV21. Anything else stays CS_UNKNOWN.
	 */
	public static int mapMCsColorFormat2Unique(int color_format){
    	int unique_fmt = RawUtils.CS_UNKNOWN;
    	switch(color_format){
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			unique_fmt = RawUtils.CS_I420;
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			unique_fmt = RawUtils.CS_YV12;
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
			unique_fmt = RawUtils.CS_NV12;
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar://for semi planar
			unique_fmt = RawUtils.CS_NV21;
			break;
		default:
			break;    		
    	}
    	
    	return unique_fmt;
    }

    
    /**
     * Only YV12 and NV21 are recognised; every other ImageFormat value gives CS_UNKNOWN.
     */
    public static int mapImageFormat2Unique(int image_format){
    	int unique_fmt = RawUtils.CS_UNKNOWN;
    	switch(image_format){
    	case ImageFormat.YV12:
    		unique_fmt = RawUtils.CS_YV12;
    		break;
    	case ImageFormat.NV21:
    		unique_fmt = RawUtils.CS_NV21;
    		break;
    	default:
    		break;
    	}    	
    	return unique_fmt;
    }

    /**
     * Starts from NV21, so any unlisted color format also yields NV21. Only the two planar codes
     * change the result, to YV12.
     */
    public static int mapMCsColorFormat2ImageFormat(int color_format){
    	int image_fmt = ImageFormat.NV21;
    	switch(color_format){
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			image_fmt = ImageFormat.YV12;
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
			image_fmt = ImageFormat.NV21;
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar://for semi planar
			image_fmt = ImageFormat.NV21;
			break;
		default:
			break;    		
    	}    	
    	return image_fmt;
    }
    
    /**
     * Passes every argument unchanged to LeJNI.videoDownsample, with no checks here.
     */
    public static void YuvDownsample(int format, byte[] src_yuv, int src_length, int src_width, int src_height, byte[] dst_yuv, int dst_length, int dst_width, int dst_height){
    	
    	LeJNI.videoDownsample(format, src_yuv, src_length, src_width, src_height, dst_yuv, dst_length, dst_width, dst_height);
    }

    
    /**
     * Forwards to LeJNI.videoCrop with the same arguments and returns its result.
     */
    public static int doVideoCrop(byte[] yuv_in, int in_length, int in_width,int in_height, int y_stride,int uv_stride,int in_fmt, 
    		                      byte[] yuv_out, int out_length, int out_width,int out_height,int out_fmt,int crop_scale_limit){

    	return LeJNI.videoCrop(yuv_in, in_length, in_width,in_height, y_stride, uv_stride,in_fmt, 
    			               yuv_out, out_length, out_width,out_height,out_fmt,crop_scale_limit);
    }
    
    
    /**
     * Writes the first len_1 bytes of byte_1 and then the first len_2 bytes of byte_2 into byte_3,
     * which must hold at least len_1 + len_2 bytes.
     */
    public static void byteMerger(byte[] byte_1, int len_1, byte[] byte_2, int len_2, byte[] byte_3){
    	byte[] byte_2_t = byte_2;
    	// If byte_2 is byte_3, the first copy would overwrite byte_2's leading len_1 bytes before
    	// they are read, so byte_2 is cloned first.
    	if(byte_2 == byte_3){
    		byte_2_t = byte_2.clone();
    	}
        System.arraycopy(byte_1, 0, byte_3, 0, len_1);  
        System.arraycopy(byte_2_t, 0, byte_3, len_1, len_2); 
        byte_2_t = null;
	}
}
