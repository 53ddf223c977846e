/*
 * Positions, scales, mirrors and rotates a 2D quad described by a Vertex2d, then draws it with a
 * TextureShaderProgram. The setters only record values and mark the model-view matrix dirty. draw
 * rebuilds the matrix once if it is dirty, multiplies it by the caller's projection, and passes
 * the result with the vertex and texture-coordinate buffers to the program. GL errors thrown while
 * drawing are logged, not propagated.
 */
package com.daltadex.wseclient.gles;

import android.opengl.Matrix;
import android.util.Log;

import com.daltadex.wseclient.RenderEffectPara;

public class Sprite2d {

	private static final String TAG = "Sprite2d";

	private Vertex2d mVertex2d;

	private float mAngle;
	private float mScaleX, mScaleY;
	private float mPosX, mPosY;

	/**
	 * Cached model-view transform, valid while mDirty is false.
	 */
	private float[] mModelViewMatrix = new float[16];

	private float[] mMVPMatrix = new float[16];

	private boolean mDirty = true;

	private boolean mEnableHorizontalMirror = false;

	public Sprite2d(Vertex2d vertex) {
		mAngle = 0;
		mScaleX = 1.0f;
		mScaleY = 1.0f;
		mPosX = 0;
		mPosY = 0;

		mVertex2d = vertex;
		mDirty = true;
	}

	/**
	 * android.opengl.Matrix post-multiplies, so vertices are rotated first, then scaled, then
	 * translated. With angle 90, scale 2 and position (320, 240), the vertex (1, 0) becomes (0,
	 * 1), then (0, 2), then (320, 242). Calling this directly does not clear mDirty.
	 */
	public void computeModeViewMatrix() {
		Matrix.setIdentityM(mModelViewMatrix, 0);
		/* PAY ATTENTION TO THE APPLY SEQUENCE, IMPORTANT */
		Matrix.translateM(mModelViewMatrix, 0, mPosX, mPosY, 0.0f);
		/* Horizontal mirror negates the X scale */
		if (mEnableHorizontalMirror) {
			Matrix.scaleM(mModelViewMatrix, 0, -mScaleX, mScaleY, 1.0f);
		} else {
			Matrix.scaleM(mModelViewMatrix, 0, mScaleX, mScaleY, 1.0f);
		}

		// Rotating by 0 would leave the matrix unchanged, so the call is skipped.
		if (mAngle != 0.0f) {
			Matrix.rotateM(mModelViewMatrix, 0, mAngle, 0, 0, 1.0f);
		}
	}

	public void setScale(float scaleX, float scaleY) {
		mScaleX = scaleX;
		mScaleY = scaleY;
		mDirty = true;
	}

	public void enableHorizontalMirror(boolean bEnableHorizontalMirror) {
		mEnableHorizontalMirror = bEnableHorizontalMirror;
		mDirty = true;
		Log.i(TAG, "enableHorizontalMirror " + mEnableHorizontalMirror);
	}

	public void setRotation(float angle) {
		mAngle = angle;
		mDirty = true;
	}

	public void setPosition(float x, float y) {
		mPosX = x;
		mPosY = y;
		mDirty = true;
	}

	public void draw(float[] projectionMatrix, TextureShaderProgram program,
			int textureObj, RenderEffectPara para, int texture_target) {
		try {
			// The flag is cleared before drawing, so a draw that throws does not force a rebuild
			// on the next frame.
			if (mDirty) {
				computeModeViewMatrix();
				mDirty = false;
			}

			// MVP = projection × model-view, so the sprite transform is applied to vertices before
			// the projection.
			Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0,
					mModelViewMatrix, 0);
			program.draw(mMVPMatrix, GLUtil.IDENTITY_MATRIX,
					mVertex2d.getVertexArray(), mVertex2d.getVertexCount(),
					mVertex2d.getCoordsPerVertex(), mVertex2d.getVertexStride(),
					mVertex2d.getTexCoordsArray(),
					mVertex2d.getTexCoordsStride(), textureObj, para,
					texture_target);
		} catch (RuntimeException e) {
			// Exceptions from GLUtil.checkGLError inside the program's draw end here. The frame is
			// skipped with a log line instead of the exception reaching the caller.
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Same pipeline as the other draw, but passes up to three textures and a pixel-format code to
	 * the program's multi-texture draw.
	 */
	public void draw(float[] projectionMatrix, TextureShaderProgram program,
			int tex1, int tex2, int tex3, int pixel_format) {
		try {
			if (mDirty) {
				computeModeViewMatrix();
				mDirty = false;
			}

			Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0,
					mModelViewMatrix, 0);
			program.draw(mMVPMatrix, GLUtil.IDENTITY_MATRIX,
					mVertex2d.getVertexArray(), mVertex2d.getVertexCount(),
					mVertex2d.getCoordsPerVertex(), mVertex2d.getVertexStride(),
					mVertex2d.getTexCoordsArray(),
					mVertex2d.getTexCoordsStride(), tex1, tex2, tex3,
					pixel_format);
		} catch (RuntimeException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Builds the model-view matrix for a sprite centred in a 640×480 area and rotated 90 degrees.
	 */
	public static void test() {
		int width = 640;
		int height = 480;

		Sprite2d sprite = new Sprite2d(new ScaledVertex2d());
		sprite.setPosition(width / 2.0f, height / 2.0f);
		sprite.setRotation(90.0f);

		sprite.computeModeViewMatrix();

		Log.i(TAG, sprite.mModelViewMatrix.toString());
	}

}
