package com.daltadex.wseclient;

import java.nio.ByteBuffer;

/**
 * Reads bits from a ByteBuffer, most significant bit first, starting at its position. Reading past
 * the limit throws BufferUnderflowException.
 */
public class BitBufferLite {
	private ByteBuffer mBuffer;
	private int mByte = 0;
	/** Bits of mByte not yet read; 0 fetches the next byte. */
	private int mBitsLeft = 0;

	public BitBufferLite(ByteBuffer buffer) {
		mBuffer = buffer;
	}

	public boolean getBit() {
		if (mBitsLeft == 0) {
			// The & 0xFF keeps the byte unsigned, so shifting it right never pulls in sign bits.
			mByte = mBuffer.get() & 0xFF;
			mBitsLeft = 8;
		}
		mBitsLeft--;
		return ((mByte >> mBitsLeft) & 1) != 0;
	}

	/**
	 * Returns the next n bits (n at most 31) as an unsigned value; n = 0 gives 0.
	 */
	public int getBits(int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			// Each bit enters at the bottom; e.g. a byte 0xA0 read as getBits(3) gives bits 1, 0,
			// 1, so 5.
			v = (v << 1) | (getBit() ? 1 : 0);
		}
		return v;
	}
}
