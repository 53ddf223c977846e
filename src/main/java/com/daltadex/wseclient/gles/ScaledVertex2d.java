/*
 * A Vertex2d whose texture coordinates are pulled toward the centre (0.5, 0.5) by a factor, so
 * drawing samples a centred crop of the texture stretched over the whole quad.
 */
package com.daltadex.wseclient.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScaledVertex2d  extends Vertex2d{
	
	private static final String TAG = "ScaledVertex2d";
	
	private FloatBuffer mScaledTexCoordArray = null;
	private float mScaleFactor = 1.0f;
	
	public ScaledVertex2d(){
		mScaledTexCoordArray = null;
		setScaledFactor(1.0f);
	}
	
	/**
	 * Each coordinate maps as (v − 0.5) × factor + 0.5. With factor 0.5, 0 becomes 0.25 and 1
	 * becomes 0.75. Factor 1 copies the base coordinates, and factor 0 collapses every coordinate
	 * to 0.5.
	 */
	public void setScaledFactor(float factor){
		if(factor < 0.0 || factor > 1.0)
			throw new RuntimeException("Invalid scale factor");
		
		FloatBuffer texCoordAray = super.getTexCoordsArray();
		int count = texCoordAray.capacity();
		// The scaled buffer is sized from the base buffer on the first call, then rewritten in
		// place on later calls.
		if(null == mScaledTexCoordArray)
			mScaledTexCoordArray = ByteBuffer.allocateDirect(count * GLUtil.FLOAT_SIZE).
						order(ByteOrder.nativeOrder()).
						asFloatBuffer();
		mScaleFactor = factor;
		for(int i = 0; i < count; i++){
			float v = texCoordAray.get(i);
			float a = (v - 0.5f) * mScaleFactor + 0.5f;
			mScaledTexCoordArray.put(i, a);
		}
	}
	
	private FloatBuffer getScaledTexCoordArray(){
		return mScaledTexCoordArray;
	}
	
	/**
	 * Overrides the base getter, so Sprite2d draws with the scaled coordinates.
	 */
	public FloatBuffer getTexCoordsArray(){
		return getScaledTexCoordArray();
	}
}
