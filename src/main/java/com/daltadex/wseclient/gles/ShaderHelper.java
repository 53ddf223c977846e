/*
 * Compiles GLSL vertex and fragment shaders, links them into a program and validates it, logging
 * the driver's info log on failure. buildProgram runs the chain: compile both shaders, link,
 * delete the shaders, then validate. Each step reports failure by returning 0 rather than
 * throwing; only checkShaderLocation throws, for a missing attribute or uniform.
 */
package com.daltadex.wseclient.gles;

import android.opengl.GLES20;
import android.util.Log;

public class ShaderHelper {
	private static final String TAG = "ShaderHelper";

	public static int compileVertexShader(String shaderCode) {
		return compileShader(GLES20.GL_VERTEX_SHADER, shaderCode);
	}

	public static int compileFragmentShader(String shaderCode) {
		return compileShader(GLES20.GL_FRAGMENT_SHADER, shaderCode);
	}

	/**
	 * Returns the shader handle, or 0 if creation or compilation failed. A shader that fails to
	 * compile is deleted before 0 is returned.
	 */
	public static int compileShader(int type, String shaderCode) {
		final int shaderObj = GLES20.glCreateShader(type);
		if (0 == shaderObj) {
			Log.e(TAG, "Could not create new shader");
			return 0;
		}

		GLES20.glShaderSource(shaderObj, shaderCode);
		GLES20.glCompileShader(shaderObj);

		final int compileStatus[] = new int[1];
		GLES20.glGetShaderiv(shaderObj, GLES20.GL_COMPILE_STATUS,
				compileStatus, 0);

		if (0 == compileStatus[0]) {
			// print the log reason
			Log.e(TAG, "Compile shader fail: "
					+ GLES20.glGetShaderInfoLog(shaderObj));
			GLES20.glDeleteShader(shaderObj);
			return 0;
		}

		return shaderObj;
	}

	/**
	 * Returns the program handle, or 0 if creation or linking fails. A program that fails to link
	 * is deleted, but the shaders passed in are left to the caller.
	 */
	public static int linkProgram(final int vertexShaderObj,
			final int fragmentShaderObj) {
		final int programObj = GLES20.glCreateProgram();
		if (0 == programObj) {
			Log.e(TAG, "Could not create new program");
			return 0;
		}

		GLES20.glAttachShader(programObj, vertexShaderObj);
		GLES20.glAttachShader(programObj, fragmentShaderObj);

		GLES20.glLinkProgram(programObj);
		final int linkStatus[] = new int[1];
		GLES20.glGetProgramiv(programObj, GLES20.GL_LINK_STATUS, linkStatus, 0);

		if (0 == linkStatus[0]) {
			// print the log reason
			Log.e(TAG, "Link shader failL: "
					+ GLES20.glGetProgramInfoLog(programObj));
			GLES20.glDeleteProgram(programObj);
			return 0;
		}

		return programObj;
	}

	/**
	 * Validation checks the program against the current GL state. The status and info log are
	 * logged at info level, and the method returns true for a nonzero status.
	 */
	public static boolean validateProgram(final int programObj) {
		GLES20.glValidateProgram(programObj);

		final int validateStatus[] = new int[1];
		GLES20.glGetProgramiv(programObj, GLES20.GL_VALIDATE_STATUS,
				validateStatus, 0);

		Log.i(TAG,
				"Validate Program Result: "
						+ Integer.toString(validateStatus[0])
						+ GLES20.glGetProgramInfoLog(programObj));
		return (0 != validateStatus[0]);
	}

	public static int buildProgram(final String vertexShaderCode,
			final String fragmentShaderCode) {
		int vertexShaderObj, fragmentShaderObj, programObj;
		vertexShaderObj = compileVertexShader(vertexShaderCode);
		fragmentShaderObj = compileFragmentShader(fragmentShaderCode);

		programObj = linkProgram(vertexShaderObj, fragmentShaderObj);
		// The program keeps what it linked; the shaders are freed with it.
		GLES20.glDeleteShader(vertexShaderObj);
		GLES20.glDeleteShader(fragmentShaderObj);

		// The validation result is only logged; the program handle is returned whether or not
		// validation passed.
		validateProgram(programObj);

		return programObj;
	}

	/**
	 * glGetAttribLocation and glGetUniformLocation return -1 for a name that is not an active
	 * variable, for example one the shader compiler dropped as unused. That value makes this
	 * throw.
	 */
	public static void checkShaderLocation(int location, String message) {
		if (location < 0) {
			throw new RuntimeException(message + ": Invalid location");
		}
	}

}
