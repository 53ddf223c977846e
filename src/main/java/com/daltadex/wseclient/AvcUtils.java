package com.daltadex.wseclient;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.nio.ByteBuffer;

public class AvcUtils {
	public  static final int MEDIACODEC_SUPPORT = 19;

	// return value list
	public  static final int R_ERROR_NONE = 0x0;
	public  static final int R_TRY_AGAIN_LATER = 0x1;		// for input or output, it just means result not ready
	public  static final int R_OUTPUT_UPDATE = 0x2;			// for output, the format changed
	public  static final int R_BUFFER_INPUT_OK = 0x10;		// when encode: input is roughly OK, could try... Note: here "spec support ability" used!
	public  static final int R_BUFFER_OUTPUT_OK = 0x20;		// when decode: output is roughly OK(not for sure), could capture... Note: here "spec support ability" used!

	public  static final int R_INVALID_STATE = -0x1;        // should not infect SVC "work dependency", should stop is immediately!
	public  static final int R_INVALIDATE_BUFFER_SIZE = -0x2;	// should not infect SVC "work dependency", just skip this frame
	public  static final int R_DEPENDENCY_NOT_READY = -0x3; // should infect SVC "work dependency", should re-init is asap
	public  static final int R_RUNNING_TOO_SLOW = -0x4;     // just report. which may cause infect SVC "A/V sync", should profiling codec.
	public  static final int R_CANNOT_PROCEED = -0x5;       // should not infect SVC "work dependency", should report to user...
	public  static final int R_MC_EXCEPTION = -0x6;			// should not infect SVC "work dependency", however, exception may also go through here
	public  static final int R_OPERATION_IGNORED = -0x7;    // while internal working thread running in opposite(but similar) call, this code might be catched.
	public  static final int R_UNKNOWN = -0x28;
	
	// nal unit start prefix pattern
	public  static final int START_PREFIX_CODE = 0x00000001;
	public  static final int START_PREFIX_LENGTH = 4;
	public  static final int NAL_UNIT_HEADER_LENGTH = 1;
	
	// nal unit type
	public  static final int NAL_TYPE_UNSPECIFY = 0;
	public  static final int NAL_TYPE_CODED_SLICE = 1;			// Coded slice of a non-IDR picture (slice_layer_without_partitioning_rbsp()). 
	public  static final int NAL_TYPE_CODED_SLICE_IDR = 5;		// Coded slice of an IDR slice (slice_layer_without_partitioning_rbsp()).  
	public  static final int NAL_TYPE_SEI = 6;					// Supplemental enhancement information (SEI) (sei_rbsp()). 
	public  static final int NAL_TYPE_SPS = 7;					// Sequence parameter set (seq_parameter_set_rbsp()).
	public  static final int NAL_TYPE_PPS = 8;					// Picture parameter set (pic_parameter_set_rbsp()).
	public  static final int NAL_TYPE_SUBSET_SPS = 15;			// Subset sequence parameter set (subset_seq_parameter_set_rbsp()).
	
	// frame_idc type
	public  static final int FRAMEIDC_IDR = 0;
	public  static final int FRAMEIDC_I = 4;
	public  static final int FRAMEIDC_LTR = 8;
	public  static final int FRAMEIDC_T0 = 0x10; 				// temporal layer 0
	public  static final int FRAMEIDC_T1 = 0x11;				// temporal layer 1
	
	// frame_type_tag exposed to upper layers
	public  static final int videoFrameTypeInvalid = 0;
	public  static final int videoFrameTypeIDR = 1;
	public  static final int videoFrameTypeI = 2;
	public  static final int videoFrameTypeP = 3;
	public  static final int videoFrameTypeSkip = 4;
	public  static final int videoFrameTypeIPMixed = 5;

	// control whether adaptive playback is used
	public static boolean adaptivePlaybackSupport = false;
	static {

		adaptivePlaybackSupport = isAdaptivePlaybackSupported();
	}

	// adaptive playback is hardcoded off
	private static boolean isAdaptivePlaybackSupported() {
		boolean support = false;
		WseLog.d("AvcUtils", "[hardcode]isAdaptivePlaybackSupported:" + support);
		return support;
	}
	

	/**
	 * Scans forward to the first Annex B start code and leaves the buffer positioned just past it.
	 * Returns 4 for a 00 00 00 01 prefix, 3 for 00 00 01, and 0 if none is found before the end.
	 */
	public static int goToPrefix(ByteBuffer buffer)
	{
		// Starts with all ones so that no prefix is reported until three or four real bytes have
		// been shifted in.
		int presudo_prefix = 0xFFFFFFFF;
		while (buffer.hasRemaining())
		{
			// buffer.get() sign-extends, so a byte of 0x80 or more sets the upper bits. Those bits
			// are cleared again once later bytes shift in.
			presudo_prefix = (presudo_prefix << 8) | buffer.get();
			// The four-byte form is tested first, because a four-byte prefix also matches the
			// three-byte mask.
			if ( presudo_prefix == START_PREFIX_CODE )
				return 4;
			if ( (presudo_prefix&0x00FFFFFF) == 0x000001 )
				return 3;
		}
		
		return 0;
	}
	
	/**
	 * Consumes one byte and returns its low 5 bits, the NAL type. For example, 0x67 & 0x1F gives
	 * 7, which is an SPS.
	 */
	public static int getNalType(ByteBuffer buffer)
	{
		int v = buffer.get();
		return( v&0x1F );
	}

	/**
	 * Reads an unsigned Exp-Golomb code: count the leading zero bits, then read that many bits.
	 * For example, bits 00101 give code_len 2, then bits 01, so 1 + 3 = 4. A run of zeros with no
	 * terminating one continues until getBit fails.
	 */
	public static int getGolombUE(BitBufferLite bitb) {
		int code_len = 0;
		while (bitb.getBit() == false) {
			code_len++;
		}

		int code_num = bitb.getBits(code_len);
		// Adds 2^code_len - 1, so zero leading zeros (a lone 1 bit) yields 0.
		code_num += (1 << code_len) - 1;
		return code_num;
	}

	/**
	 * Writes the coded size into width[0] and height[0], which must each hold at least one
	 * element. These are left unchanged when no start code is found or the first NAL is not an
	 * SPS.
	 */
	public static void parseSPS(byte[] nal_buffer, int[] width, int[] height) {
		ByteBuffer byteb = ByteBuffer.wrap(nal_buffer);

		// Only the first NAL unit after the first start code is examined.
		if (0 == goToPrefix(byteb))
			return;

		if (NAL_TYPE_SPS != getNalType(byteb))
			return;

		BitBufferLite bitb = new BitBufferLite(byteb);
		int profile_idc = bitb.getBits(8);
		// The constraint flags and level_idc are read together as 16 bits, so the next field read
		// is seq_parameter_set_id.
		int constraint_set = bitb.getBits(16);	// 2 bits reserved_zero_2bits included, ignore...
		int seq_parameter_set_id = getGolombUE(bitb);
		// These profiles carry chroma_format_idc and the scaling-matrix fields after the SPS id.
		// This parser does not read them, so it throws rather than misread the later fields.
		if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122
				|| profile_idc == 244 || profile_idc == 44 || profile_idc == 83
				|| profile_idc == 86 || profile_idc == 118 || profile_idc == 128) {
			Log.e("AvcUtils", "SPS parsing do not support such profile idc, " + profile_idc);
			throw new UnsupportedOperationException("Profile idc NOT supported yet.");
		}

		int log2_max_frame_num_minus4 = getGolombUE(bitb);
		int pic_order_cnt_type = getGolombUE(bitb);
		// The value is read only to advance past it. Types other than 0 and 1 have no extra field
		// here.
		if (pic_order_cnt_type == 0) {
			int log2_max_pic_order_cnt_lsb_minus4 = getGolombUE(bitb);
		} else if (pic_order_cnt_type == 1) {
			Log.e("AvcUtils", "SPS parsing do not support such pic_order_cnt_type, " + pic_order_cnt_type);
			throw new UnsupportedOperationException("pic_order_cnt_type NOT supported yet.");
		}

		int max_num_ref_frames = getGolombUE(bitb);
		int gaps_in_frame_num_value_allowed_flag = bitb.getBits(1);
		int pic_width_in_mbs_minus1 = getGolombUE(bitb);
		// The size is in 16-pixel macroblocks, so pic_width_in_mbs_minus1 = 79 gives 1280.
		// Cropping is not applied, so 1080p streams report 1088.
		width[0] = (pic_width_in_mbs_minus1 + 1) * 16;
		int pic_height_in_map_units_minus1 = getGolombUE(bitb);
		// This assumes frame_mbs_only. For field coding, map units are half height and this value
		// would be half the frame height.
		height[0] = (pic_height_in_map_units_minus1 + 1) * 16;
		return;
	}



	/**
	 * Returns the first codec in list order whose direction matches and whose MIME type matches,
	 * ignoring case. Returns null if none matches.
	 */
	public static MediaCodecInfo selectCodec(String mimeType, boolean isEncoder) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (isEncoder != codecInfo.isEncoder())
				continue;

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					WseLog.d("AvcUtils", "selectCodec OK, get " + mimeType + ", isEncoder:" + isEncoder);
					return codecInfo;
				}
			}
		}

		return null;
	}
}
