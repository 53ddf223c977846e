/*
 * Static OpenGL ES 2.0 helpers used by the shader and sprite code: GL error checks that either
 * throw or log, a builder for direct native-order float buffers, and vertex attribute setup and
 * teardown. TextureShaderProgram calls checkGLError after most GL steps and wraps each draw in
 * setVertexAttribPointer and disableVertexAtribPointer.
 */
package com.daltadex.wseclient.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.daltadex.wseclient.WseLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GLUtil {
	private static final String TAG="GLUtil";
	
	public static final int FLOAT_SIZE = 4;
	/**
	 * The static block below fills this with the identity. Sprite2d passes it as the texture
	 * matrix, so texture coordinates pass through unchanged.
	 */
	public static final float IDENTITY_MATRIX[] = new float[16];
	
	public static final int EGL14_SUPPORT = 0x11;
	public static final int EGL_THREAD_SUPPORT = 0x0f;
	public static final int EGL_EXT_SUPPORT = 0x12;

	
	static{
		Matrix.setIdentityM(GLUtil.IDENTITY_MATRIX, 0);
	}
	
	/**
	 * glGetError returns and clears one recorded flag, so a call reports at most one error. For
	 * example, op "draw array" with error 1282 throws "draw array: Error 0x502".
	 */
	public static void checkGLError(String op){
		int error = GLES20.glGetError();
		if(GLES20.GL_NO_ERROR != error){
			op += ": Error 0x" + Integer.toHexString(error);
			throw new RuntimeException(op);
		}
	}
	
	public static void checkGLErrorNoThrow(String op){
		int error = GLES20.glGetError();
		if(GLES20.GL_NO_ERROR != error){
			op += ": Error 0x" + Integer.toHexString(error);
			WseLog.e(TAG, op);
		}
	}
	
	public static void logGLVersionInfo(){
		Log.d(TAG, "Vendor: "+ GLES20.glGetString(GLES20.GL_VENDOR));
		Log.d(TAG, "renderer: "+GLES20.glGetString(GLES20.GL_RENDERER));
		Log.d(TAG, "version: "+GLES20.glGetString(GLES20.GL_VERSION));
	}
	
	/**
	 * Allocates length × 4 bytes outside the Java heap in native order, which is the layout GL
	 * reads. After put, the position is at the end, and setVertexAttribPointer moves it before GL
	 * reads the buffer.
	 */
	public static FloatBuffer createFloatBuffer(float coordArray[]){
		FloatBuffer fb = ByteBuffer.allocateDirect(coordArray.length
				* GLUtil.FLOAT_SIZE).order(
				ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(coordArray);
		return fb;
	}
	
	/**
	 * offset is counted in floats and stride in bytes. GL takes the data pointer from the buffer's
	 * current position at this call, and the position is then reset to 0.
	 */
	public static void setVertexAttribPointer(FloatBuffer fb, int offset, 
											int positionHandle, int coorPerVetex, int stride){
		fb.position(offset);
		GLES20.glVertexAttribPointer(positionHandle, coorPerVetex, GLES20.GL_FLOAT, false, stride, fb);
		GLES20.glEnableVertexAttribArray(positionHandle);
		fb.position(0);
	}
	
	public static void disableVertexAtribPointer(int handle){
		GLES20.glDisableVertexAttribArray(handle);
	}
	
}
