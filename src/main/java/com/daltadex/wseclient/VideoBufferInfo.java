/*
 * Mutable holder for one video buffer with its size, type, dimensions, timestamp and flag.
 */
package com.daltadex.wseclient;

public class VideoBufferInfo
{
	public byte[] buffer;
	public int size;
	public int type;
	public static final int TYPE_AVC 			= 100;	// h264 avc
	public int width;
	public int height;
	public long timestamp;
	public int  flag;
}
