package com.daltadex.wseclient.gles;

import android.opengl.GLES20;

/**
 * Creates and deletes single textures; needs a current GL context.
 */
public class TextureHelper {
	/**
	 * Returns a new texture bound to target (GL_TEXTURE_2D or GL_TEXTURE_EXTERNAL_OES), with
	 * linear filtering and edge clamping.
	 */
	public static int createTexture(int target) {
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLUtil.checkGLError("glGenTextures");
		// The new texture stays bound to target on return, so later calls on that target affect
		// it.
		GLES20.glBindTexture(target, tex[0]);
		// Linear filtering without mipmaps and clamp-to-edge wrapping are what
		// GL_TEXTURE_EXTERNAL_OES allows, so one setup serves both targets.
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtil.checkGLError("glTexParameter");
		return tex[0];
	}

	public static void deleteTexture(int texture) {
		// GL ignores 0 and names that are not textures here.
		GLES20.glDeleteTextures(1, new int[] { texture }, 0);
	}
}
