package com.daltadex.wseclient.grafika;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import com.daltadex.wseclient.FpsHelper;
import com.daltadex.wseclient.RenderEffectPara;
import com.daltadex.wseclient.WseLog;
import com.daltadex.wseclient.WseSurfaceView;
import com.daltadex.wseclient.gles.Egl14Surface;
import com.daltadex.wseclient.gles.GLEgl14;
import com.daltadex.wseclient.gles.GLEglNative;
import com.daltadex.wseclient.gles.GLUtil;
import com.daltadex.wseclient.gles.IEglSurface;
import com.daltadex.wseclient.gles.IGLEgl;
import com.daltadex.wseclient.gles.NativeEglSurface;
import com.daltadex.wseclient.gles.ScaledVertex2d;
import com.daltadex.wseclient.gles.Sprite2d;
import com.daltadex.wseclient.gles.TextureShaderProgram;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
*
* OpenGL ES rendering entity.
*
* Detail:
* 	encapsulates Egl surface and GL operation, such as eglMakeCurrent,
* glViewport, and so on.
* The main flow:
* 	1. GLRenderEntity gre = new GLRenderEntity(egl_core, surface, listener, renderer);
* 	2. gre.makeCurrent();
* 	3. gre.setShaderProgram(shader);
* 		gre.setTarget2D(w1, h1);
* 		gre.setPicture2D(w2, h2);
*    	gre.draw(texture, timestamp);
* 	4. gre.release();
*/
public class GLRenderEntity {

	// OpenGL ES core/context
	private IGLEgl mEgl = null;
	// texture shader
	private TextureShaderProgram mShaderProgram = null;
	//RGB shader
	private TextureShaderProgram mShaderProgramRGB = null;
	//YUV Shader
	private TextureShaderProgram mShaderProgramYUV = null;
	// EglSurface with OpenGL ES core/context
	private IEglSurface mEglSurface = null;

	// log tag
	private static final String TAG = "GLRenderEntity";
	// rendering surface size
	private int mRenderWidth = 0;
	private int mRenderHeight = 0;
	// original picture size
	private int mPictureWidth = 0;
	private int mPictureHeight = 0;
	// source picture effect range
	private int mPictureSeenWidth = 0;
	private int mPictureSeenHeight = 0;
	private int mPictureSeenX = 0;
	private int mPictureSeenY = 0;
	// source picture effect range matrix
	private float[] mPictureSeenMatrix = new float[16];
	// object rotation
	private int mRotation = 0;
	// picture/2d operator
	private Sprite2d mSprite2d = null;
	// scaled vertex
	private ScaledVertex2d mScaledVertex2d = null;
	// FPS helper
	private FpsHelper mFpsHelper = null;
	// projection matrix
	private float[] mDisplayProjectionMatrix = new float[16];
	// enabled flag
	private boolean mEnable = false;
	// landscape adjust flag
	private boolean mLandscape = false;
	//-- effect related
	// circular feature flag (disabled normally)
	private boolean mEnableCircularRender = false;
	// ellipse feature flag (disabled normally)
	private boolean mEnableEllipseRender = false;
	// round rect feature flag (disabled normally)
	private boolean mEnableRoundRectRender = false;
	// beatuty/blur feature flag (disabled normally)
	private boolean mEnableBlur = false;
	// face detection region
	private int mFDX = 0;
	private int mFDY = 0;
	private int mFDWidth = 0;
	private int mFDHeight = 0;
	private RenderEffectPara mRenderEffectPara;
	private int mBlurRadius = 5;
	//--central mode
	public static final int CENTRAL_AUTO = 0;
	public static final int CENTRAL_MIN = 1;
	public static final int CENTRAL_MAX = 5;
	private int central_mode = CENTRAL_AUTO;
	//--render effect
	public static final int RENDER_EFFECT_NONE = 0;
	public static final int RENDER_EFFECT_CIRCULAR = 0x1;
	public static final int RENDER_EFFECT_BLUR = 0x4;
	public static final int RENDER_EFFECT_ELLIPSE = 0x8;
	public static final int RENDER_EFFECT_ROUNDRECT = 0x10;
	private int render_effect = RENDER_EFFECT_NONE;
	private int render_effect_param = 0;

	// entity name for logging
	private String mName = null;

	// alive status
	private boolean mAlive = false;
	
	// number of scale-down passes for blur
	private static final  int SCALE_DOWN_NUMBER = 6;
	
	private GLSurfaceView.Renderer mExternalRenderer;

	public void setRenderer(GLSurfaceView.Renderer aRenderer) {
		mExternalRenderer = aRenderer;
	}
	
	/**
	 * Constructor, create Screen surface
	 * @param aEgl
	 * @param aSurface
	 */
	public GLRenderEntity(IGLEgl aEgl, Surface aSurface, OnErrorListener aListener, GLSurfaceView.Renderer aRenderer) {
		//---common initialization
		mEgl = aEgl;
		mExternalRenderer = aRenderer;
		// The listener is already used inside this constructor if setSurface or the egl check
		// fails. mName is still null at that point, so those logs show "null".
		if (null == mErrorListener) {
			mErrorListener = aListener;
		}
		try {
			// 1. create EglSurface
			setSurface(aSurface);
		} catch (RuntimeException e) {
			WseLog.e(TAG, "[" + mName + "]setSurface error");
			mErrorListener.onError();
		}
		// 2. create scaled-vertex2d
		mScaledVertex2d = new ScaledVertex2d();
		// 3. create sprite2d
		mSprite2d = new Sprite2d(mScaledVertex2d);
		// 4. shader
		mShaderProgram = null;
		mShaderProgramRGB = null;
		// 5. scale picture/target
		mRenderHeight = 0;
		mRenderWidth = 0;
		mPictureHeight = 0;
		mPictureWidth = 0;
		mPictureSeenHeight = 0;
		mPictureSeenWidth = 0;
		mPictureSeenY = 0;
		mPictureSeenX = 0;
		mRotation = 0;
		// 6. egl/context
		try {
			if (null == mEgl) {
				throw new RuntimeException("TAG: " + " egl core is null");
			}
		} catch (RuntimeException e) {
			WseLog.e(TAG, "[" + mName + "]egl core is null");
			mErrorListener.onError();
		}
		// final. fps
		mFpsHelper = new FpsHelper();
		// not enabled yet
		mEnable = false;
		// 7. camera orientation
		mLandscape = false;
		// 8. tag
		mName = new String("-");
		// 9. status
		mAlive = true;
		mRenderEffectPara = new RenderEffectPara();
	}
	/**
	 * set entity name for tag
	 * @param aName
	 */
	public void setName(final String aName) {
		mName = new String(aName);
	}	
	/**
	* set external texture related shader program
	* @param shader
	*/
	public void setShaderProgram(TextureShaderProgram shader) {
		mShaderProgram = shader;
	}
	/**
	* set texture related shader program
	* @param shader
	*/
	public void setShaderProgramRGB(TextureShaderProgram shader) {
		mShaderProgramRGB = shader;
	}
	public void setShaderProgramYUV(TextureShaderProgram shader) {
		mShaderProgramYUV = shader;
	}

	/**
	* set display central mode (CENTRAL_AUTO, CENTRAL_MIN, CENTRAL_MAX etc.)
	*/
	public void setCentralMode(int mode) {
		if (!mAlive) {
			return;
		}
		WseLog.d(TAG, "[" + mName + "]setCentralMode to " + mode);
		if (central_mode != mode) {
			central_mode = mode;
			updateProjectMatrix_central(mode);
		}
	}
	/**
	* set render effect and param
	*/
	public void setRenderEffect(int effect, int param) {
		if (!mAlive) {
			return;
		}
		WseLog.d(TAG, "[" + mName + "]setRenderEffect to " + effect + ", param = " + param);
		// The param is always stored, even when the effect bits have not changed. The flags are
		// only recomputed when the effect changes.
		render_effect_param = param;
		if (render_effect != effect) {
			render_effect = effect;
			if ((render_effect & RENDER_EFFECT_CIRCULAR) == RENDER_EFFECT_CIRCULAR) {
				enableCircularRender(true);
			}
			else {
				enableCircularRender(false);
			}
			if ((render_effect & RENDER_EFFECT_BLUR) == RENDER_EFFECT_BLUR) {
				enableBlur(true);
			}
			else {
				enableBlur(false);
			}
			if ((render_effect & RENDER_EFFECT_ELLIPSE) == RENDER_EFFECT_ELLIPSE) {
				mEnableEllipseRender = true;
			}
			else {
				mEnableEllipseRender = false;
			}
			if ((render_effect & RENDER_EFFECT_ROUNDRECT) == RENDER_EFFECT_ROUNDRECT) {
				mEnableRoundRectRender = true;
			}
			else {
				mEnableRoundRectRender = false;
			}
		}
	}
	/**
	* switch central mode (MAX/AUTO)
	*/
	public void switchCentralMode() {
		if (!mAlive) {
			return;
		}
		// Any mode below MAX goes to MAX, and MAX goes to AUTO, so MIN is never reached by
		// switching.
		if (central_mode < CENTRAL_MAX) {
			central_mode = CENTRAL_MAX;
		}
		else {
			central_mode = CENTRAL_AUTO;
		}
		updateProjectMatrix_central(central_mode);
		WseLog.d(TAG, "[" + mName + "]switchCentralMode to " + central_mode);
	}
	/**
	* setPicture2D, just param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect when OpenGL calls the draw method.</p>
	* <p>Creates a new matrix after be invoked</p>
	* @param aWidth extension
	* @param aHeight extension
	*/
	public void setPicture2D(int aWidth, int aHeight) {
		if (!mAlive) {
			return;
		}
		// Repeating the same size does nothing, so the zoomed seen area is kept. A new size resets
		// the seen area to the whole picture.
		if (mPictureWidth == aWidth && mPictureHeight == aHeight) {
			return;
		}
		mPictureWidth = aWidth;
		mPictureHeight = aHeight;
		mPictureSeenX = 0;
		mPictureSeenY = 0;
		mPictureSeenWidth = aWidth;
		mPictureSeenHeight = aHeight;
		Matrix.setIdentityM(mPictureSeenMatrix, 0);
		WseLog.i(TAG, "[" + mName + "]set picture 2d: " + mPictureWidth + "x" + mPictureHeight + "(" + mRenderWidth + "x" + mRenderHeight + ")");
		updateProjectMatrix_central(central_mode);
	}
	/**
	* setPictureSeenArea, just param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>Zoom in/out effect on OpenGL thread</p>
	* <p>Creates a new matrix after be invoked</p>
	*/
	public void setPictureSeenArea(int aX, int aY, int aW, int aH) {
		if (!mAlive) {
			return;
		}
		// A zero width or height is ignored. A region that runs past the picture is clipped to the
		// picture's right and bottom edges.
		if (aW*aH == 0) {
			return;
		}
		if (aX + aW > mPictureWidth) {
			aW = mPictureWidth - aX;
		}
		if (aY + aH > mPictureHeight) {
			aH = mPictureHeight - aY;
		}
		// A start point past the picture's edge gives a negative size after clipping, so the call
		// is dropped.
		if (aW < 0 || aH < 0) {
			return;
		}
		WseLog.d(TAG, "[" + mName + "]zoom [detail]set picture outline: " + mPictureWidth + "x" + mPictureHeight + ", seen: " + aW + "x" + aH + "(" + aX + "," + aY + ")");
		mPictureSeenX = aX;
		mPictureSeenY = aY;
		mPictureSeenWidth = aW;
		mPictureSeenHeight = aH;
		updateProjectMatrix_central(central_mode);
		return;
	}
	/**
	* calc seen matrix with effect
	*/
	private void calcSeenMatrix() {
		//						h	left----------------right
		//							|
		//							|
		//		bottom---------------------top
		//		GL world coordinate
		//		Y
		//		|
		//		|
		//		0-----X
		WseLog.d(TAG, "[" + mName + "]calcSeenMatrix, x:" + mPictureSeenX + ",y:" + mPictureSeenY + ",w:" + mPictureSeenWidth + ",h:" + mPictureSeenHeight);
		// Any zero or negative size leaves the previous seen matrix in place.
		if (mRenderWidth * mRenderHeight <= 0 || mPictureSeenWidth * mPictureSeenHeight <= 0 || mPictureWidth * mPictureHeight <= 0) {
			return;
		}
		float left_ratio, right_ratio;
		float top_ratio, bottom_ratio;
		if (!mEnableCircularRender) {
			left_ratio = 1.0f * mPictureSeenX / mPictureWidth;
			right_ratio = 1.0f * (mPictureSeenX + mPictureSeenWidth) / mPictureWidth;
			// invert height step
			top_ratio = 1.0f * (1.0f - 1.0f * mPictureSeenY / mPictureHeight);
			bottom_ratio = 1.0f * (1.0f - 1.0f * (mPictureSeenY + mPictureSeenHeight) / mPictureHeight);
			if (0 == mPictureSeenWidth || 0 == mPictureSeenHeight) {
				Matrix.setIdentityM(mPictureSeenMatrix, 0);
			}
			else {
				Matrix.orthoM(mPictureSeenMatrix, 0,
						left_ratio*mRenderWidth, right_ratio*mRenderWidth,
						bottom_ratio*mRenderHeight, top_ratio*mRenderHeight,
						-1f, 1f);
			}
		}
		else {
			// circular feature
			int realSrcWidth = mPictureSeenWidth;
			int realSrcHeight = mPictureSeenHeight;
			if (mRotation == 90 || mRotation == 270) {
				realSrcWidth = mPictureSeenHeight;
				realSrcHeight = mPictureSeenWidth;
			}
			if (mFDWidth > 0 && mFDHeight > 0) {
				// The face region is turned into fractions of the rotated seen size, with the y
				// values flipped because GL y points up.
				left_ratio = 1.0f * mFDX / realSrcWidth;
				right_ratio = 1.0f * (mFDX + mFDWidth) / realSrcWidth;
				// invert height step
				top_ratio = 1.0f * (1.0f - 1.0f * mFDY / realSrcHeight);
				bottom_ratio = 1.0f * (1.0f - 1.0f * (mFDY + mFDHeight) / realSrcHeight);
			} else {
				// With no face region, a centered square is used whose side is the shorter
				// dimension. For example, 640x480 gives left 80/640 = 0.125 and right 560/640 =
				// 0.875.
				int radius = realSrcWidth > realSrcHeight ? realSrcHeight : realSrcWidth;
				left_ratio = 1.0f * ((realSrcWidth-radius)/2.0f) / realSrcWidth;
				right_ratio = 1.0f * ((realSrcWidth+radius)/2.0f) / realSrcWidth;
				// invert height step
				top_ratio = 1.0f * (1.0f - 1.0f * ((realSrcHeight-radius)/2.0f) / realSrcHeight);
				bottom_ratio = 1.0f * (1.0f - 1.0f * ((realSrcHeight+radius)/2.0f) / realSrcHeight);
			}
			// Equal bounds would make orthoM divide by zero, so the identity matrix is used
			// instead.
			if (left_ratio == right_ratio || top_ratio == bottom_ratio) {
				Matrix.setIdentityM(mPictureSeenMatrix, 0);
			}
			else {
				Matrix.orthoM(mPictureSeenMatrix, 0,
						left_ratio*mRenderWidth, right_ratio*mRenderWidth,
						bottom_ratio*mRenderHeight, top_ratio*mRenderHeight,
						-1f, 1f);
			}
		}
		WseLog.d(TAG, "[" + mName + "][detail]calc seen area: four ratio:"+left_ratio+"/"+right_ratio+"/"
			+bottom_ratio+"/"+top_ratio+", matrix:"+Arrays.toString(mPictureSeenMatrix));
	}
	/**
	* setTarget2D, just param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect when OpenGL calls the draw method.</p>
	* <p>Creates a new matrix after be invoked</p>
	* @param aWidth extension
	* @param aHeight extension
	*/
	public void setTarget2D(int aWidth, int aHeight) {
		if (mAlive) {
			mRenderWidth = aWidth;
			mRenderHeight = aHeight;
			// 2d sprite position
			if (mRenderWidth != 0 && mRenderHeight != 0) {
				mSprite2d.setPosition(mRenderWidth / 2, mRenderHeight / 2);
				mSprite2d.setScale(mRenderWidth, mRenderHeight);
			}
			if (mExternalRenderer != null) {
				mExternalRenderer.onSurfaceChanged(null, aWidth, aHeight);
			}
			WseLog.i(TAG, "[" + mName + "]set target 2d: " + mRenderWidth + "x" + mRenderHeight + "(" + mPictureWidth + "x" + mPictureHeight + ")");
			updateProjectMatrix_central(central_mode);
		}
	}
	/**
	* enableCircularRender, just param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect when OpenGL calls the draw method.</p>
	* <p>Creates a new matrix after be invoked</p>
	* <p>enable circular render feature</p>
	*/
	public void enableCircularRender(boolean bEnable) {
		if (mEnableCircularRender != bEnable) {
			mEnableCircularRender = bEnable;
			updateProjectMatrix_central(central_mode);
		}
	}
	/**
	* enableBlur, just param, known in next draw setting.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect in next draw setting.</p>
	* <p>enable blur effect</p>
	*/
	public void enableBlur(boolean bEnable) {
		if (mEnableBlur != bEnable) {
			mEnableBlur = bEnable;
		}
	}
	/**
	* setFaceDetectionRegion, just param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect when OpenGL calls the draw method.</p>
	* <p>Creates a new matrix after be invoked</p>
	*/
	public void setFaceDetectionRegion(int aTop, int aLeft, int aWidth, int aHeight) {
		mFDX = aLeft;
		mFDY = aTop;
		mFDWidth = aWidth;
		mFDHeight = aHeight;
		if (mEnableCircularRender) {
			updateProjectMatrix_central(central_mode);
		}
	}
	/**
	* setRotation, just param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect when OpenGL calls the draw method.</p>
	* <p>Creates a new matrix after be invoked</p>
	*/
	public void setRotation(int aRotation) {
		if (mAlive) {
			// The angle is stored as 360 minus the input, so an input of 0 is kept as 360 and 90
			// becomes 270. setRenderEffectPara takes 0 (the first rotation, or an input of 360) as 360.
			aRotation = 360 - aRotation;
			if (mRotation != aRotation) {
				mRotation = aRotation;
				mSprite2d.setRotation(mRotation);
				WseLog.i(TAG, "[" + mName + "]set rotation is " + aRotation + ", " + mRenderWidth + "x" + mRenderHeight + ", " + mPictureWidth + "x" + mPictureHeight);
				updateProjectMatrix_central(central_mode);
			}
		}
	}
	/**
	* setLandscape, just param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The minmax method should consider the scale-rotate.</p>
	*/
	public void setLandscape(boolean bLandscape) {
		mLandscape = bLandscape;
	}
	/**
	* enableHorizontalMirror, just param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect when OpenGL calls the draw method.</p>
	*/
	public void enableHorizontalMirror(boolean bEnableHorizontalMirror) {
		mSprite2d.enableHorizontalMirror(bEnableHorizontalMirror);
	}
	/**
	* setEnable/getEnable, param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect when OpenGL calls the draw method.</p>
	*/
	public void setEnable(boolean bEnable) {
		mEnable = bEnable;
		// Turning on resets the FPS helper, so frame dropping starts fresh instead of using timing
		// from before the entity was disabled.
		if (mEnable) {
			mFpsHelper.reset();
		}
	}
	public boolean getEnable() {
		return mEnable;
	}
	/**
	* setFrameRate, param, known while draw.
	(MUST be invoke in OpenGL ES thread)
	* <p>The param takes effect when OpenGL calls the draw method.</p>
	*/
	public void setFrameRate(int aFrameRate) {
		WseLog.i(TAG, "[" + mName + "]Set frame rate = " + aFrameRate);
		mFpsHelper.SetFrameRateControlTarget(aFrameRate);
	}

	/**
	 * EGL context takes effect immediately and continuously until the next call to eglMakeCurrent or until the context is destroyed.
	 */
	public void makeCurrent() {
		if (null != mEglSurface) {
			mEglSurface.makeCurrent();
		}
	}
	/**
	 * update projection matrix from input and target
	 * rotate/minmax
	 * @param mode central mode
	 * @result
	 * may be impacted by function setLandscape(adjust input size)
	 */
	private void updateProjectMatrix_central(final int mode) {
		// After release() this matrix is null, so late setter calls return here.
		if (mDisplayProjectionMatrix == null) {
			return;
		}
		// Nothing is computed until both the target and the seen area have a non-zero size, so the
		// setters can be called in any order.
		if (mPictureSeenWidth*mPictureSeenHeight == 0 || 0 == mRenderWidth*mRenderHeight) {
			return;
		}

		//---source size
		calcSeenMatrix();
		int realSrcWidth = mPictureSeenWidth;
		int realSrcHeight = mPictureSeenHeight;
		if (!mEnableCircularRender) {
			if (mRotation == 90 || mRotation == 270) {
				realSrcWidth = mPictureSeenHeight;
				realSrcHeight = mPictureSeenWidth;
			}
		}
		else {
			if (mFDWidth > 0 && mFDHeight > 0) {
				// In circular mode the face region, or a centered square as large as the shorter
				// side, is what gets fitted to the target instead of the whole seen area.
				realSrcWidth = mFDWidth;
				realSrcHeight = mFDHeight;
				if (mRotation == 90 || mRotation == 270) {
					realSrcWidth = mFDHeight;
					realSrcHeight = mFDWidth;
				}
			}
			else {
				int default_radius = mPictureSeenWidth > mPictureSeenHeight ? mPictureSeenHeight : mPictureSeenWidth;
				realSrcWidth = default_radius;
				realSrcHeight = default_radius;
			}
		}

		//---target size
		float[] projectMatrix = new float[16];
		Matrix.setIdentityM(projectMatrix, 0);
		float newWidth = mRenderWidth;
		float newHeight = mRenderHeight;

		//check ration
		if (realSrcWidth * mRenderHeight < realSrcHeight * mRenderWidth) {

			// source picture is narrow than target rendering surface
			if (mode == CENTRAL_AUTO) {
				//auto central
				float tmpWidth = realSrcWidth;
				if (mLandscape && mRenderWidth>mRenderHeight && realSrcWidth<realSrcHeight) {
					tmpWidth = realSrcHeight;
					newWidth = (tmpWidth * mRenderWidth)/realSrcWidth;
				}
				float tmpHeight = (tmpWidth * mRenderHeight) / mRenderWidth;
				// AUTO with a narrow source keeps the full height visible. newHeight works out to
				// the target height, scaled by the source aspect against the render aspect.
				newHeight = (tmpHeight * mRenderHeight) / realSrcHeight;
			}
			else if (mode >= CENTRAL_MAX) {
				// MAX mode stretches the width so the picture fills the target. For example, a
				// 480x640 source on a 1280x720 target gives newWidth = 1280*1280*640/(480*720),
				// which is about 3034.
				newWidth = 1f * mRenderWidth * mRenderWidth * realSrcHeight / (1f * realSrcWidth * mRenderHeight);
			}
		} else {

			// source picture is taller than target rendering surface
			if (mode == CENTRAL_AUTO) {
				//auto central
				newWidth = 1f * mRenderWidth * mRenderWidth * realSrcHeight / (1f * mRenderHeight * realSrcWidth);
			}
			else if (mode >= CENTRAL_MAX) {
				newHeight = 1f * mRenderHeight * mRenderHeight * realSrcWidth / (1f * realSrcHeight * mRenderWidth);
			}
		}
		WseLog.i(TAG, "[" + mName + "]updateProjectMatrix_central: rotation = " + mRotation
			+ ", render w = " + mRenderWidth + ", h = " + mRenderHeight
			+ ", nw = " + newWidth + ", nh = " + newHeight
			+ ", minmax = " + mode);

		// The ortho bounds are ratios of the render size, so newWidth equal to mRenderWidth gives
		// the unit range -1..1. Larger values shrink the picture and smaller values enlarge it.
		Matrix.orthoM(projectMatrix, 0, -newWidth/mRenderWidth, newWidth/mRenderWidth, -newHeight/mRenderHeight, newHeight/mRenderHeight, -1f, 1f);
		// multiplied with seen-matrix
		Matrix.multiplyMM(mDisplayProjectionMatrix, 0, projectMatrix, 0, mPictureSeenMatrix, 0);
		projectMatrix = null;
	}
	// fill mRenderEffectPara according to the enabled effect
	private void setRenderEffectPara() {
		if (mEnableCircularRender && mPictureSeenWidth*mPictureSeenHeight != 0) {
			int x = mFDX;
			int y = mFDY;
			int width = mFDWidth;
			int height = mFDHeight;
			if (mFDWidth <= 0 || mFDHeight <= 0) {
				int radius = mPictureSeenWidth > mPictureSeenHeight ? mPictureSeenHeight : mPictureSeenWidth;
				// With no face region, the circle is centered with the shorter side as its
				// diameter, e.g. 640x480 gives x=80, y=0, size 480.
				x = (mPictureSeenWidth - radius) / 2;
				y = (mPictureSeenHeight - radius) / 2;
				width = radius;
				height = radius;
			}

			// 180 and 90 mirror the center's x (1 minus x). 270 and 360 (or the first 0) use it as
			// is. All values are fractions of the seen size.
			if (mRotation == 270) {
				mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.CIRCULAR_RENDER_EFFECT,
						1f * (x + width / 2) / mPictureSeenWidth, 1f * (y + height / 2) / mPictureSeenHeight,
						1f * width / mPictureSeenWidth, 1f * height / mPictureSeenHeight);
			} else if (mRotation == 90) {
				mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.CIRCULAR_RENDER_EFFECT,
						1f - 1f * (x + width / 2) / mPictureSeenWidth, 1f * (y + height / 2) / mPictureSeenHeight,
						1f * width / mPictureSeenWidth, 1f * height / mPictureSeenHeight);
			} else if (mRotation == 180) {
				mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.CIRCULAR_RENDER_EFFECT,
						1f - 1f * (x + width / 2) / mPictureSeenWidth, 1f * (y + height / 2) / mPictureSeenHeight,
						1f * width / mPictureSeenWidth, 1f * height / mPictureSeenHeight);
			} else if (mRotation == 360 || mRotation == 0) {
				mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.CIRCULAR_RENDER_EFFECT,
						1f * (x + width / 2) / mPictureSeenWidth, 1f * (y + height / 2) / mPictureSeenHeight,
						1f * width / mPictureSeenWidth, 1f * height / mPictureSeenHeight);
			}
		}
		else if (mEnableEllipseRender) {
			mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.ELLIPSE_RENDER_EFFECT,
					(mRenderWidth<mRenderHeight? (1f*mRenderWidth/mRenderHeight):1f), (mRenderWidth<mRenderHeight? 1f:(1f*mRenderHeight/mRenderWidth)),
					0f, 0f);
		}
		else if (mEnableRoundRectRender) {
			// The param is read as a percentage, so 10 becomes 0.1. That value is split into x and
			// y parts by the render aspect, so the corner is the same size along both axes.
			float pixel = 0.01f * render_effect_param;
			float px = pixel;
			float py = pixel;
			float r = 1f*mRenderWidth/mRenderHeight;
			if (r < 1f) {
				py = pixel * r;
			}
			else {
				px = pixel / r;
			}
			mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.ROUNDRECT_RENDER_EFFECT,
					pixel*mRenderWidth, pixel*mRenderHeight,
					px, py);
		}
		else {
			mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.NONE_EFFECT, 0f, 0f, 0f, 0f);
		}
	}
	/**
	 * draw a frame onto the surface, YUV or RGB textures
	 */
	public void drawTexture(int format, int textureIdY, int textureIdU, int textureIdV, long timestamp) {
		if (!mAlive) {
			return;
		}
		if (mEnable && mEglSurface != null) {
			if (!mFpsHelper.ShouldBeDropped(timestamp)) {

				mEglSurface.makeCurrent();
				// video tick
				if (RenderKernel._XTick == 0) {
					RenderKernel._XTick = timestamp;
				}
				long dur = timestamp - RenderKernel._XTick;
				mEglSurface.setPresentationTime(dur * 1000000);

				// render surface size
				GLES20.glViewport(0, 0, mRenderWidth, mRenderHeight);
				// clear background
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				// clear color buffer
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				// update render effect parameters if needed
				setRenderEffectPara();

				// draw picture onto surface with specified picture(scale/move); format 1 uses the YUV shader, 3/5/6 the RGB shader
				if (format == 1) {
					mSprite2d.draw(mDisplayProjectionMatrix, mShaderProgramYUV, textureIdY, textureIdU, textureIdV, format);
				}
				else if (format == 5 || format == 6 || format == 3) {
					mSprite2d.draw(mDisplayProjectionMatrix, mShaderProgramRGB, textureIdY, textureIdU, textureIdV, format);
				}
				// swap framebuffer with gl core
				mEglSurface.swapBuffers();
				GLUtil.checkGLError(TAG + ": drawTexture");
			}
		}
	}
	/**
	 * draw a frame onto the surface
	 */
	public void draw(int textureId, long timestamp) {
		if (!mAlive) {
			return;
		}
		if (mEnable && mEglSurface != null) {
			if (!mFpsHelper.ShouldBeDropped(timestamp)) {

				mEglSurface.makeCurrent();
				// video tick
				if (RenderKernel._XTick == 0) {
					RenderKernel._XTick = timestamp;
				}
				long dur = timestamp - RenderKernel._XTick;
				mEglSurface.setPresentationTime(dur * 1000000);

				int[] texId = null;
				Bitmap bmp = null;
				if (mEnableBlur) {
					bmp = FastStackblur(textureId);
					if (null != bmp) {
						texId = new int[1];
						GLES20.glGenTextures(1, texId, 0);
						GLUtil.checkGLError("glGenTextures in draw");
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId[0]);
						GLUtil.checkGLError("glBindTexture in draw");

						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
						GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
						GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
						GLUtil.checkGLError("texImage2D in draw");
						GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

						// The pixels are already uploaded to the GL texture, so the bitmap can be
						// recycled here.
						bmp.recycle();
					}
				}

				// render surface size
				GLES20.glViewport(0, 0, mRenderWidth, mRenderHeight);
				// Shape effects clear with zero alpha, so the area outside the shape stays
				// transparent.
				if (mEnableCircularRender || mEnableEllipseRender || mEnableRoundRectRender) {
					// clear background
					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
				} else {
					// clear background
					GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				}
				// clear color buffer
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				// update render effect parameters if needed
				setRenderEffectPara();

				if (mEnableBlur) {
					if (null != bmp) {
						// draw picture onto surface with specified picture(scale/move) 
						mSprite2d.draw(mDisplayProjectionMatrix, mShaderProgramRGB, texId[0], mRenderEffectPara, GLES20.GL_TEXTURE_2D);
						// The blurred texture is created and deleted on every frame. If the blur
						// gives no bitmap, the frame is cleared and swapped with no picture.
						GLES20.glDeleteTextures(1, texId, 0);
					}
				}
				else {
					// draw picture onto surface with specified picture(scale/move) 
					mSprite2d.draw(mDisplayProjectionMatrix, mShaderProgram, textureId, mRenderEffectPara, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
				}
				
				if (mExternalRenderer != null) {
					// The external renderer draws after the video and before the swap, so its
					// output is layered on top. Its GL errors are logged, not thrown.
					mExternalRenderer.onDrawFrame(null);
					GLUtil.checkGLErrorNoThrow(" mExternalRenderer.onDrawFrame");
				}
				
				// swap framebuffer with gl core
				mEglSurface.swapBuffers();
				GLUtil.checkGLError(TAG + ": draw");

				if (null != mSaveFrameCallback) {
					WseLog.i("Snapshot", "draw save");
					Bitmap ret = saveFrameInternal(textureId);
					// The callback is cleared after it runs, so saveFrame can accept a new
					// request. Only one snapshot can be pending at a time.
					mSaveFrameCallback.Done(ret);
					mSaveFrameCallback = null;
				}
			}
		}
	}
	
	public void inner_blur(int src_id, int dst_id, int width, int height, TextureShaderProgram shader, int texture_target) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dst_id);
		GLUtil.checkGLError("glBindTexture in inner_blur");

		// Passing null data only allocates storage of width x height. Its contents are undefined
		// until the draw below fills it.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLUtil.checkGLError("glTexImage2D in inner_blur");

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtil.checkGLError("glTexParameteri in inner_blur");

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		// This attaches dst_id as the render target of the framebuffer that is currently bound.
		// The caller must have bound a non-default framebuffer first, or the draw goes to the
		// screen.
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, dst_id, 0);
		GLUtil.checkGLError("glFramebufferTexture2D in inner_blur");

		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		// Effects are cleared so the downscale copies plain pixels. setRenderEffectPara later
		// refills mRenderEffectPara for the on-screen draw.
		mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.NONE_EFFECT, 0f, 0f, 0f, 0f);
		// The seen matrix is used here instead of the display projection, so only the seen region
		// of the picture is scaled down into the target.
		mSprite2d.draw(mPictureSeenMatrix, shader, src_id, mRenderEffectPara, texture_target);
		GLUtil.checkGLError("draw in inner_blur");
	}

	public Bitmap FastStackblur(int textureId) {
		int _Width = mPictureWidth;
		int _Height = mPictureHeight;

		int[] frame = new int[1];
		GLES20.glGenFramebuffers(1, frame, 0);
		GLUtil.checkGLError("glGenFramebuffers in FastStackblur");
		
		int[] texId = new int[2];
		GLES20.glGenTextures(2, texId, 0);
		GLUtil.checkGLError("glGenTextures in FastStackblur");
		int src_id = textureId;
		int dst_id = texId[0];
		int texture_target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		TextureShaderProgram shader = mShaderProgram;
		Bitmap bmp = null;

		// After the first half-pass the source is always one of the two scratch textures, so the
		// texture target becomes GL_TEXTURE_2D and the shader switches from mShaderProgram to
		// mShaderProgramRGB.
		for (int i = 0; i < SCALE_DOWN_NUMBER; i ++) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0]);
			GLUtil.checkGLError("glBindFramebuffer in FastStackblur");

			_Width /= 2;
			_Height /= 2;
			inner_blur(src_id, dst_id, _Width, _Height, shader, texture_target);
			src_id = texId[0];
			dst_id = texId[1];
			texture_target = GLES20.GL_TEXTURE_2D;
			shader = mShaderProgramRGB;

			_Width /= 2;
			_Height /= 2;
			inner_blur(src_id, dst_id, _Width, _Height, shader, texture_target);

			// Readback only happens once the texture is at most 10000 pixels. If that size is
			// never reached within SCALE_DOWN_NUMBER passes, bmp stays null and the caller skips
			// drawing the frame.
			if (_Width*_Height > 10000) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				// The two scratch textures swap roles, so the next pass reads the result that was
				// just written and renders into the other texture.
				src_id = texId[1];
				dst_id = texId[0];
				continue;
			}
			else {
				ByteBuffer pixelBuf = ByteBuffer.allocate(_Width*_Height * 4);
				GLES20.glReadPixels(0, 0, _Width, _Height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
				GLUtil.checkGLError("glReadPixels in FastStackblur");

				bmp = Bitmap.createBitmap(_Width, _Height, Bitmap.Config.ARGB_8888);
				bmp.copyPixelsFromBuffer(pixelBuf);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

				break;
			}
		}	//end for
		// Both scratch textures and the framebuffer are deleted on every path, so each call starts
		// with fresh GL objects.
		GLES20.glDeleteTextures(2, texId, 0);
		GLES20.glDeleteFramebuffers(1, frame, 0);

		Bitmap blurBitmap = null;
		if (null != bmp) {
			blurBitmap = FastBlurUtil.doBlur(bmp, mBlurRadius, true);
		}
		return blurBitmap;
	}
	/**
	 * force draw a frame onto the surface
	 */
	public void forcedraw(int textureId) {
		if (!mAlive) {
			return;
		}
		if (null != mEglSurface) {
			mEglSurface.makeCurrent();

			int[] texId = null;
			Bitmap bmp = null;
			if (mEnableBlur) {
				bmp = FastStackblur(textureId);
				if (null != bmp) {
					texId = new int[1];
					GLES20.glGenTextures(1, texId, 0);
					GLUtil.checkGLError("glGenTextures in forcedraw");
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId[0]);
					GLUtil.checkGLError("glBindTexture in forcedraw");

					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
					GLUtil.checkGLError("texImage2D in forcedraw");
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

					bmp.recycle();
				}
			}

			// render surface size
			GLES20.glViewport(0, 0, mRenderWidth, mRenderHeight);
			if (mEnableCircularRender || mEnableEllipseRender || mEnableRoundRectRender) {
				// clear background
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			} else {
				// clear background
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			}
			// clear color buffer
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// update render effect parameters if needed
			setRenderEffectPara();

			if (mEnableBlur) {
				if (null != bmp) {
					// draw picture onto surface with specified picture(scale/move) 
					mSprite2d.draw(mDisplayProjectionMatrix, mShaderProgramRGB, texId[0], mRenderEffectPara, GLES20.GL_TEXTURE_2D);
					GLES20.glDeleteTextures(1, texId, 0);
				}
			}
			else {
				// draw picture onto surface with specified picture(scale/move) 
				mSprite2d.draw(mDisplayProjectionMatrix, mShaderProgram, textureId, mRenderEffectPara, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
			}

			if (mExternalRenderer != null) {
				mExternalRenderer.onDrawFrame(null);
				GLUtil.checkGLErrorNoThrow(" mExternalRenderer.onDrawFrame");
			}
			
			// swap framebuffer with gl core
			mEglSurface.swapBuffers();
			GLUtil.checkGLError(TAG + ": draw");
			if (null != mSaveFrameCallback) {
				WseLog.i("Snapshot", "draw save decode");
				Bitmap ret = saveFrameInternal(textureId);
				mSaveFrameCallback.Done(ret);
				mSaveFrameCallback = null;
			}
		}
	}
	
	/**
	 * release
	 * clean resources
	 */
	public void release() {
		WseLog.i(TAG, "[" + mName + "]release");
		// 1. egl surface
		if (null != mEglSurface) {
			WseLog.i(TAG, "[" + mName + "]release eglsurface");
			// After release, mAlive is false, so the draw methods and most setters become no-ops.
			// setFaceDetectionRegion and enableCircularRender still run, but the update they
			// trigger returns early because the matrix is null.
			mEglSurface.release();
			mEglSurface = null;
		}
		// 2. gl objects
		mSprite2d = null;
		mScaledVertex2d = null;
		mShaderProgram = null;
		mShaderProgramRGB = null;
		mShaderProgramYUV = null;
		mDisplayProjectionMatrix = null;
		mPictureSeenMatrix = null;

		// 3. status
		mAlive = false;

		// 4. callback
		mErrorListener = null;
	}

	/**
	 * return Screen surface
	 * <p>
	 * This still *does* hold a strong reference to the Screen surface.
	 * </p>
	 */
	public Surface getSurface() {
		if (null != mEglSurface) {
			return mEglSurface.getScreenSurface();
		}
		return null;
	}
	/**
	 * set Screen surface
	 * <p>
	 * This still *does* hold a strong reference to the Screen surface.
	 * </p>
	 */
	protected void setSurface(Surface aSurface) {
		// Only GLEgl14 and GLEglNative are accepted, matched by exact class, so subclasses are
		// rejected. The new surface is made current right away.
		if (null != aSurface) {
			// create window surface
			if (mEgl.getClass().equals(GLEgl14.class))
			{
				mEglSurface = new Egl14Surface(mEgl, aSurface);
			}
			else if (mEgl.getClass().equals(GLEglNative.class)) {
				mEglSurface = new NativeEglSurface(mEgl, aSurface);
			} else {
				throw new RuntimeException("GLRenderEntity: egl type not supported");
			}
			// making this surface as current
			mEglSurface.makeCurrent();
		} else {
			throw new RuntimeException("GLRenderEntity: surface is null");
		}
	}
	//-----
	// make shot
	//-----
	private WseSurfaceView.FrameSaved mSaveFrameCallback = null;
	public boolean saveFrame(WseSurfaceView.FrameSaved callback) {
		// A second request fails while the first is still waiting for a draw.
		if (null != mSaveFrameCallback) {
			WseLog.i("Snapshot", "saveFrame, failed, previous operation was not completed, mSaveFrameCallback" + mSaveFrameCallback + ", this=" + this);
			return false;
		}
		mSaveFrameCallback = callback;
		WseLog.i("Snapshot", "saveFrame, callback=" + mSaveFrameCallback + ", this=" + this);
		return true;
	}
	
	public Bitmap saveFrameInternal(int textureId) {
		// For 90 and 270 degree rotation the output's width and height are swapped, so a 640x480
		// picture is saved as 480x640.
		int _Width = mRotation != 90 && mRotation != 270 ? mPictureWidth : mPictureHeight;
		int _Height = mRotation != 90 && mRotation != 270 ? mPictureHeight : mPictureWidth;
		
		// 1 create frame buffer
		int[] frame = new int[1];
		GLES20.glGenFramebuffers(1, frame, 0);
		GLUtil.checkGLError("glGenFramebuffers");
		WseLog.i(TAG, "snapshot saveFrameInternal frame=" + frame[0]);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frame[0]);
		GLUtil.checkGLError("glBindFramebuffer");
		
		// 2 bind texture
		int[] texId = new int[1];
		GLES20.glGenTextures(1, texId, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId[0]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, _Width, _Height, 0, GLES20.GL_RGBA,
		GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texId[0], 0);
		GLUtil.checkGLError("glFramebufferTexture2D");
		
		// 3 origin size
		GLES20.glViewport(0, 0, _Width, _Height);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		
		int aRenderWidth = mRenderWidth;
		int aRenderHeight = mRenderHeight;
		mRenderEffectPara.set(RenderEffectPara.WSE_Video_Effect_Type.NONE_EFFECT, 0f, 0f, 0f, 0f);

		// The target size is switched to the snapshot size so that the projection matrix fits the
		// offscreen texture. The next line restores the on-screen size, which also calls
		// onSurfaceChanged on any external renderer.
		setTarget2D(_Width, _Height);
		mSprite2d.draw(mDisplayProjectionMatrix, mShaderProgram, textureId, mRenderEffectPara, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		GLUtil.checkGLError("draw");
		setTarget2D(aRenderWidth, aRenderHeight);
		
		// 4 read pixels from binded texture
		ByteBuffer pixelBuf = ByteBuffer.allocate(_Width*_Height * 4);
		// glReadPixels reads from the bound framebuffer, so this must come before the default
		// framebuffer is rebound below.
		GLES20.glReadPixels(0, 0, _Width, _Height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
		GLUtil.checkGLError("glReadPixels");
		
		// 5 use the pixels data to save bitmap
		Bitmap bmp = Bitmap.createBitmap(_Width, _Height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(pixelBuf);
		
		WseLog.i(TAG, "Saved " + _Width + "x" + _Height + " frame as");
		
		// restore
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLUtil.checkGLError("glBindFramebuffer");
		
		GLES20.glDeleteFramebuffers(1, frame, 0);
		GLES20.glDeleteTextures(1, texId, 0);
		GLUtil.checkGLError("glDeleteFramebuffer");
		
		return bmp;
	}
	
	/**
	 * interfaces callback event
	 */
	public interface OnErrorListener {
		void onError();
	}
	/**
	 * error listener
	 */
	private OnErrorListener mErrorListener = null;
}
