package com.daltadex.wseclient;

/**
 * One encoded NAL unit handed to the engine: the bytes in data[0, length), its layer size and the
 * H.264 tags the engine packs it with. The engine reads the fields directly.
 */
public class SvcEncodeOutputParam {
	/**
	 * length, not data.length, bounds the bytes, so the array may be longer than the NAL.
	 */
	public byte[] data;
	public int length;
	/** Milliseconds; RenderKernel carries the rotation in its two low bits under CVO. */
	public long timestamp;

	public int layerwidth;
	public int layerheight;

	/**
	 * H.264 nal_ref_idc, 0 to 3; 0 means no other frame references this NAL.
	 */
	public int nal_ref_idc;
	/** One of the AvcUtils.FRAMEIDC_* values. */
	public int frame_idc;
	/** One of the AvcUtils.videoFrameType* values. */
	public int frametype;
	public int nalcount;
	/** Set on the last NAL of a frame. */
	public boolean lastnal;
	/** Length of the start code in front of the NAL, 3 or 4. */
	public int startbytecount;
	public int capturedFrames;

	/** Set when the param belongs to a producer's pool and must be handed back to it. */
	public boolean fromPool;

	public SvcEncodeOutputParam() {
	}
}
