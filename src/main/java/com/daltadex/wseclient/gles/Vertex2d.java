package com.daltadex.wseclient.gles;

import java.nio.FloatBuffer;

/**
 * A unit quad centred at 0 (corners at +-0.5), drawn as a 4-vertex triangle strip, with texture
 * coordinates from 0 to 1; texture v runs downward, so the top edge samples row 0.
 */
public class Vertex2d {
	private static final int COORDS_PER_VERTEX = 2;

	/**
	 * This corner order lets the strip's two triangles cover the quad; swapping the top two would
	 * draw a bowtie.
	 */
	private static final float VERTICES[] = {
			-0.5f, -0.5f,	// bottom left
			0.5f, -0.5f,	// bottom right
			-0.5f, 0.5f,	// top left
			0.5f, 0.5f,		// top right
	};

	private static final float TEX_COORDS[] = {
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 0.0f,
	};

	private FloatBuffer mVertexArray = GLUtil.createFloatBuffer(VERTICES);
	private FloatBuffer mTexCoordsArray = GLUtil.createFloatBuffer(TEX_COORDS);

	public FloatBuffer getVertexArray() {
		return mVertexArray;
	}

	public int getVertexCount() {
		// 8 floats at 2 per vertex give 4 vertices.
		return VERTICES.length / COORDS_PER_VERTEX;
	}

	public int getCoordsPerVertex() {
		return COORDS_PER_VERTEX;
	}

	public int getVertexStride() {
		// Bytes from one vertex to the next, as glVertexAttribPointer takes them.
		return COORDS_PER_VERTEX * GLUtil.FLOAT_SIZE;
	}

	public FloatBuffer getTexCoordsArray() {
		return mTexCoordsArray;
	}

	public int getTexCoordsStride() {
		// Texture coordinates are also two floats per vertex.
		return 2 * GLUtil.FLOAT_SIZE;
	}
}
