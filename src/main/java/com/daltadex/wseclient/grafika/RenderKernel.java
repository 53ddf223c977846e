/*
 * Draws each video frame, either a camera frame from a SurfaceTexture or a decoded frame given as
 * native texture ids, onto a preview surface and onto up to four AVC encoder input surfaces, one
 * per fixed resolution tier from 180p to 1080p. Every render entity shares one EGL object and the
 * same three shader programs. A dummy surface keeps a context current when there is no preview.
 * Per frame, the preview is made current and drawn under mRealSurfaceLock, then each encoder
 * render draws and each encoder is flushed. Encoded output reaches the native sink through
 * onDataOutput. Rotation, forced landscape and source-size changes rebuild encoder sizes and
 * report the derived render size to native code.
 */
package com.daltadex.wseclient.grafika;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Surface;

import com.daltadex.wseclient.AvcDecoder;
import com.daltadex.wseclient.LeJNI;
import com.daltadex.wseclient.StatusController;
import com.daltadex.wseclient.SvcEncodeOutputParam;
import com.daltadex.wseclient.SvcEncodeSpacialParam;
import com.daltadex.wseclient.WseLog;
import com.daltadex.wseclient.gles.GLEgl14;
import com.daltadex.wseclient.gles.GLEglNative;
import com.daltadex.wseclient.gles.IGLEgl;
import com.daltadex.wseclient.gles.TextureHelper;
import com.daltadex.wseclient.gles.TextureShaderProgram;
import com.daltadex.wseclient.util.ConcurrentObjectPool;
import com.daltadex.wseclient.util.ObjectPool;
import com.daltadex.wseclient.util.PoolableObject;

import java.util.ArrayList;

public class RenderKernel implements VideoEncoder.VideoEncodeCallback {
    /**
     * Returns the preview render entity, which is null until surfaceInit succeeds and again after
     * surfaceDestroyed.
     */
    public GLRenderEntity getRender(){
        return mSurfaceRender;
    }
    // Tag for logging
    private static final String TAG = "RenderKernel";

    // GLSL: VertexShader and Fragment Shader
    private static final String VertexShaderProgram =
            "uniform mat4 uMVPMatrix;\n"+
                    "uniform mat4 uTexMatrix;\n"+
                    "attribute vec4  aPosition;\n"+
                    "attribute vec4  aTexCoord;\n"+
                    "varying vec2     vTexCoord;\n"+//vTexCoord 传递给片段着色器
                    "varying vec2     vCoord;\n"+//vCoord 传递给片段着色器
                    "void main()\n"+
                    "{\n"+
                    "gl_Position = uMVPMatrix * aPosition;\n"+
                    "vTexCoord = (uTexMatrix * aTexCoord).xy;\n"+
                    "vCoord = gl_Position.xy;\n"+
                    "}\n";
    /**
     * Samples the external OES texture and then sets only the alpha channel by effect type. Type 1
     * keeps pixels inside an ellipse centred at uTexori in texture space whose semi-axes are half
     * of uTexradius; with uTexradius (1,1) that is a circle of radius 0.5. Type 2 rounds the two
     * ends of the clip-space quad. Type 3 rounds all four corners. Any other type leaves the
     * sampled alpha unchanged.
     */
    private static final String FragmentShaderProgram = "#extension GL_OES_EGL_image_external : require\n"+
            "precision mediump float;\n"+
            "varying vec2  vTexCoord;\n"+
            "varying vec2  vCoord;\n"+
            "uniform int uEffectType;\n"+
            "uniform vec2 uTexori;\n"+
            "uniform vec2 uTexradius;\n"+
            "uniform samplerExternalOES sTexture;\n"+
            "float square(float f) \n"+
            "{ \n"+
            "return (f)*(f);\n"+
            "} \n"+
            "void main()\n"+
            "{\n" +
            "gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "if (uEffectType == 1)\n"+//圆形
            "{\n"+
            " if ((square((vTexCoord.x-uTexori.x)/uTexradius.x)+square((vTexCoord.y-uTexori.y)/uTexradius.y)) <= 0.25) gl_FragColor.w = 1.0; \n"+//圆形
            " else gl_FragColor.w = 0.0; \n"+//圆形
            "}\n"+//圆形
            "else if (uEffectType == 2)\n"+//全屏圆顶角
            "{\n"+
            "float rw = 1.0*uTexori.x;\n"+//圆半径
            "float rh = 1.0*uTexori.y;\n"+//圆半径
            "if (rw < 1.0)\n"+//边框
            "{\n"+
            " if ((vCoord.y>(1.0-rw))&&(square(vCoord.x)+square((vCoord.y-(1.0-rw))/rw) >= 1.0)) gl_FragColor.w = 0.0; \n"+//上面
            " else if ((vCoord.y<(-1.0+rw))&&(square(vCoord.x)+square((vCoord.y-(-1.0+rw))/rw) >= 1.0)) gl_FragColor.w = 0.0; \n"+//下面
            " else gl_FragColor.w = 1.0; \n"+//中间
            "}\n"+//边框
            "else\n"+//边框
            "{\n"+
            " if ((vCoord.x>(1.0-rh))&&(square(vCoord.y)+square((vCoord.x-(1.0-rh))/rh) >= 1.0)) gl_FragColor.w = 0.0; \n"+//右面
            " else if ((vCoord.x<(-1.0+rh))&&(square(vCoord.y)+square((vCoord.x-(-1.0+rh))/rh) >= 1.0)) gl_FragColor.w = 0.0; \n"+//左面
            " else gl_FragColor.w = 1.0; \n"+//中间
            "}\n"+//边框
            "}\n"+
            "else if (uEffectType == 3)\n"+//按区域圆顶角
            "{\n"+
            " if ((vCoord.x > (1.0-uTexradius.x)) && (vCoord.y > (1.0-uTexradius.y)) && ((square((vCoord.x-(1.0-uTexradius.x))/uTexradius.x)+square((vCoord.y-(1.0-uTexradius.y))/uTexradius.y)) >= square(1.0))) gl_FragColor.w = 0.0; \n"+//右上
            " else if ((vCoord.x > (1.0-uTexradius.x)) && (vCoord.y < (-1.0+uTexradius.y)) && ((square((vCoord.x-(1.0-uTexradius.x))/uTexradius.x)+square((vCoord.y-(-1.0+uTexradius.y))/uTexradius.y)) >= square(1.0))) gl_FragColor.w = 0.0; \n"+//右下
            " else if ((vCoord.x < (-1.0+uTexradius.x)) && (vCoord.y > (1.0-uTexradius.y)) && ((square((vCoord.x-(-1.0+uTexradius.x))/uTexradius.x)+square((vCoord.y-(1.0-uTexradius.y))/uTexradius.y)) >= square(1.0))) gl_FragColor.w = 0.0; \n"+//左上
            " else if ((vCoord.x < (-1.0+uTexradius.x)) && (vCoord.y < (-1.0+uTexradius.y)) && ((square((vCoord.x-(-1.0+uTexradius.x))/uTexradius.x)+square((vCoord.y-(-1.0+uTexradius.y))/uTexradius.y)) >= square(1.0))) gl_FragColor.w = 0.0; \n"+//左下
            " else gl_FragColor.w = 1.0; \n"+//中间
            "}\n"+
            "}\n";
    /**
     * Used when the frame is one packed RGB texture.
     */
    private static final String FragmentShaderProgramRGB =
            "precision mediump float;\n"+
                    "varying vec2  vTexCoord;\n"+
                    "uniform sampler2D sTexture;\n"+
                    "void main()\n"+
                    "{\n"+
                    "gl_FragColor = texture2D(sTexture, vTexCoord);\n"+
                    "}\n";
    /**
     * Combines three single-channel planes: Y is used as is, U and V are shifted by 0.5 so they
     * centre on zero, and the fixed weights mix them into red, green and blue with alpha 1.
     */
    private static final String FragmentShaderProgramYUV =
            "precision mediump float;\n"+
                    "varying vec2  vTexCoord;\n"+
                    "uniform sampler2D sTextureY;\n"+
                    "uniform sampler2D sTextureU;\n"+
                    "uniform sampler2D sTextureV;\n"+
                    "void main()\n"+
                    "{\n"+
                    "float y = texture2D(sTextureY, vTexCoord).x;\n"+
                    "float u = texture2D(sTextureU, vTexCoord).x-0.5;\n"+
                    "float v = texture2D(sTextureV, vTexCoord).x-0.5;\n"+
                    "gl_FragColor.x = y+1.402*v;\n"+
                    "gl_FragColor.y = y-0.34413*u-0.71414*v;\n"+
                    "gl_FragColor.z = y+1.772*u;\n"+
                    "gl_FragColor.w = 1.0; \n"+
                    "}\n";

    /**
     * Only dealwithRenderSize uses this 16:9 ratio, to derive the reported render size from the
     * source size.
     */
    private static final int ASPECT_RATIO_W = 16;
    private static final int ASPECT_RATIO_H = 9;
    // specify index the encoders (SvcEncoder or Encoder)
    private static final int ENCODER_180P_IDX = 0;
    /**
     * Tier indices select the same slot in every per-encoder array below and in mSurfaceEncoders,
     * mEncodeRenders and the key-frame flags.
     */
    private static final int ENCODER_360P_IDX = 1;
    private static final int ENCODER_720P_IDX = 2;
    private static final int ENCODER_1080P_IDX = 3;
    private static final int MAX_ENCODER_NUM = 4;
    private static final int BITRATE_STEP_NUM = 3;

    /**
     * Width and height pairs, one per tier; tier i uses entries 2*i and 2*i+1.
     */
    private static final int[] ENCODE_RESOLUTION_LIST = {
            320, 180,
            640, 360,
            1280, 720,
            1920, 1080
    };

    /**
     * Bitrate handed to an encoder when createEncoder first builds it, before encodeSetParam
     * normalizes the requested rate.
     */
    private static final int[] DEFAULT_BITRATE_LIST = {
            256000,
            512000,
            1364000,
            1800000
    };

    /**
     * Allowed bitrate steps per tier in ascending order; getNormalizedBitrate depends on that
     * order to stop at the first step above the request.
     */
    private static final int[][] BITRATE_LIST = {
            {64000, 128000, 256000},
            {373000, 450000, 512000},
            {964000, 1200000, 1364000},
            {1800000, 2300000, 2800000}
    };

    /**
     * One profile-level value per tier, passed unchanged to createVideoEncoder.
     */
    private static final int[] PROFILE_LEVEL = {
            0x42e00c, // baseline, 1.2
            0x42e014, // baseline, 2.0
            0x42e015, // baseline, 2.1
            0x42e029  // baseline, 4.1
    };

    /**
     * Static, so every RenderKernel instance reads and writes the same orientation;
     * dealwithRotation changes it only after the encoders have been reset.
     */
    private static int gOrientation = Configuration.ORIENTATION_LANDSCAPE;

    // OpenGL ES kernel related
    private IGLEgl mEgl;
    private TextureShaderProgram mShaderProgram;
    private TextureShaderProgram mShaderProgramRGB;
    private TextureShaderProgram mShaderProgramYUV;
    /**
     * -1 marks that no OES texture is held; release() checks it before deleting.
     */
    private int mTextureId = -1;

    private GLRenderEntity mSurfaceRender;
    private GLRenderEntity[] mEncodeRenders = null;
    /**
     * Render entities added by createDecodedGLRender; setRenderer searches them by surface
     * identity.
     */
    ArrayList<GLRenderEntity> mDecodeRenders = new ArrayList<GLRenderEntity>();
    private SurfaceEncoder[] mSurfaceEncoders = null;
    private int mSourceWidth;
    private int mSourceHeight;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Pool handed to each encoder for its output parameter objects; destroy does nothing, so
     * pooled objects just drop away.
     */
    private ObjectPool<SvcEncodeOutputParam> mOutputParamPool;
    /**
     * Zero means no sink, and onDataOutput then drops encoded frames.
     */
    private long mNativeDataSink;
    private long mProcessHandle = 0;
    private int mDummyRenderLogCount = 0;
    private long mCameraCaptureHandle = 0;
    private boolean mEnableHorizontalMirror = false;

    private boolean  mLandscape = false;
    /**
     * Per-tier key-frame requests, set by encodeForceKeyFrame and consumed on the next frame that
     * passes the interval check.
     */
    private boolean[] mForceIDR= {false, false, false, false};
    private boolean[]mInstantIDR= {false, false, false, false};
    /**
     * Time of the last forced key frame per tier, in LeJNI.nativeTime units.
     */
    private long[]mLastIDRTimestamp= {0, 0, 0, 0};

    private int  mRotation = 0;
    private boolean  mEnableCVO = false;

    /**
     * A non-instant request waits until more than this many nativeTime units have passed since
     * that tier's last forced key frame.
     */
    private static final int MinForceKeyFrameInterval = 500;

    /**
     * Object references
     */
    private Object mRealSurfaceLock = new Object();
    /**
     * mNativeDataSinkLock, mProcessHandleLock and mCameraCaptureHandleLock each guard only the
     * handle their name matches; mRealSurfaceLock guards mSurfaceRender.
     */
    private Object mNativeDataSinkLock = new Object();
    private Object mProcessHandleLock = new Object();
    private Object mCameraCaptureHandleLock = new Object();
    private Object mSetRendererLock = new Object();
    /**
     * Counts setRenderer calls not yet consumed by waitUntilRendererSet, so each call releases one
     * wait.
     */
    private int mRenderersSet = 0;
    private SurfaceTexture mSurfaceTexture = null;
    private Surface mDummySurface = null;
    private GLRenderEntity mDummyRender = null;

    /**
     * Effect type and parameter kept here so a preview created later by surfaceInit gets the last
     * value given to SetRenderEffect4Preview.
     */
    private int mSurfaceNativeRender = 0;
    private int mPreview_render_effect = 0;
    private int mPreview_render_effect_para = 10;

    /**
     * Render kernel constructor.
     *
     * In constructor EGL will be initialized.
     *
     */
    public RenderKernel()
    {
        // Builds the EGL wrapper, dummy surface, OES texture and shader programs in that order;
        // the other members are set up through later calls.
        WseLog.d(TAG, "basic device info[" + Build.BRAND + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT + "]" );
        try {
            // GLEgl14 is used from API 17 on, and GLEglNative below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mEgl = new GLEgl14(null, 0);
            } else {
                mEgl = new GLEglNative(null, 0);
            }
        } catch (RuntimeException e) {
            // At construction mCameraCaptureHandle still has its initial value 0, so the error
            // goes out with handle 0. mEgl stays null and the later steps run anyway.
            synchronized (mCameraCaptureHandleLock) {
                notifyGLRenderError(mCameraCaptureHandle, "Render Kernel Create EGL Fail");
                WseLog.e(TAG, "onError Create EGL fail: " + e.toString());
            }

        }

        // make() wraps any allocation failure in a checked Exception carrying a fixed message.
        mOutputParamPool = new ConcurrentObjectPool<SvcEncodeOutputParam>(
                new PoolableObject<SvcEncodeOutputParam>() {
                    @Override
                    public SvcEncodeOutputParam make() throws Exception {
                        try {
                            return new SvcEncodeOutputParam();
                        } catch(Exception e) {
                            throw new Exception("Allocate SvcEncodeOutputParam fail");
                        }
                    }
                    @Override
                    public void destroy(SvcEncodeOutputParam o) {
                        // do nothing
                    }
                });

        mEncodeRenders = new GLRenderEntity[MAX_ENCODER_NUM];
        mSurfaceEncoders = new SurfaceEncoder[MAX_ENCODER_NUM];

        WseLog.d(TAG, "create dummpy surface texture");
        // SurfaceTexture(0) with its Surface gives the dummy render a window to bind, so a context
        // can be made current without any preview.
        mSurfaceTexture = new SurfaceTexture(0);
        WseLog.d(TAG, "create surface dummpy surface");
        mDummySurface = new Surface(mSurfaceTexture);
        WseLog.d(TAG, "create surface dummpy render");
        // mErrorListener is a field initializer, so it already holds its listener here even though
        // it is declared further down.
        mDummyRender = new GLRenderEntity(mEgl, mDummySurface, mErrorListener, null);
        mDummyRender.setName("dummy");

        WseLog.d(TAG, "create texture OES");
        // The OES texture and the three shader programs are made after the dummy render exists.
        mTextureId = TextureHelper.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        WseLog.d(TAG, "create shader program");
        mShaderProgram = new TextureShaderProgram(VertexShaderProgram, FragmentShaderProgram);
        mShaderProgramRGB = new TextureShaderProgram(VertexShaderProgram,FragmentShaderProgramRGB);
        mShaderProgramYUV = new TextureShaderProgram(VertexShaderProgram,FragmentShaderProgramYUV);

        mSurfaceRender = null;

        mNativeDataSink = 0;
        // Default source size is 1280x720 until sourceChanged or updateFrame reports the real one.
        mSourceWidth = 1280;
        mSourceHeight = 720;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    /**
     * Release render kernel resource
     */
    public void release() {
        // Frees GL objects before the surfaces and the EGL wrapper, since every render entity and
        // program was built on mEgl; each step checks for null, so a second call does nothing
        // more.
        WseLog.i(TAG, "release");

        if (null != mShaderProgram) {
            mShaderProgram.release();
            mShaderProgram = null;
        }

        if (null != mShaderProgramRGB) {
            mShaderProgramRGB.release();
            mShaderProgramRGB = null;
        }

        if (null != mShaderProgramYUV) {
            mShaderProgramYUV.release();
            mShaderProgramYUV = null;
        }

        if (-1 != mTextureId) {
            TextureHelper.deleteTexture(mTextureId);
            mTextureId = -1;
        }

        // clearEncoders also resets the captured-frame count.
        clearEncoders();

        if(mDummyRender != null){
            mDummyRender.release();
            mDummyRender = null;
        }

        if (mDummySurface != null) {
            mDummySurface.release();
            mDummySurface = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (null != mEgl) {
            mEgl.release();
            mEgl = null;
        }
    }

    /**
     * Set external renderer
     *
     * @param renderer the external renderer
     */
    public void setRenderer(Surface sur,GLSurfaceView.Renderer renderer) {
        // Matches the surface by identity: first the preview, and only if it differs, the decode
        // renders in order. At most one entity gets the renderer.
        synchronized (mSetRendererLock) {
            if(mSurfaceRender == null || mSurfaceRender.getSurface() != sur)
            {
                for (GLRenderEntity render : mDecodeRenders) {
                    if(render.getSurface() == sur)
                    {
                        render.setRenderer(renderer);
                        WseLog.i(TAG, "setRenderer decoder: "+ sur + ", renderer=" + renderer);
                        break;
                    }
                }
            }
            else
            {
                WseLog.i(TAG, "setRenderer preview: "+ sur + ", renderer=" + renderer);
                mSurfaceRender.setRenderer(renderer);
            }

            // The count rises even when no surface matched, so a waiter is still released.
            mRenderersSet++;
            // notify wakes only one thread in waitUntilRendererSet.
            mSetRendererLock.notify();
        }
    }

    /**
     * surfaceInit
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void surfaceInit(Surface surface,GLSurfaceView.Renderer renderer) {
        // Passing the current preview surface again does nothing. Any other surface replaces the
        // old preview entity, which is released first.
        synchronized (mRealSurfaceLock) {
            WseLog.i(TAG, "Surface Init: "+ surface);
            if (null != mSurfaceRender) {
                if(mSurfaceRender.getSurface() == surface)
                {
                    return;
                }
                mSurfaceRender.release();
                mSurfaceRender = null;
            }

            // An invalid surface leaves mSurfaceRender null, so frames draw on the dummy until a
            // valid surface arrives.
            if(surface.isValid())
            {
                mSurfaceRender = new GLRenderEntity(mEgl, surface, mErrorListener, renderer);
                mSurfaceRender.setName("preview");
                // The new entity takes the stored landscape and mirror flags, since
                // setForceLandscape and enableHorizontalMirror only touch an entity that already
                // exists.
                mSurfaceRender.setLandscape(mLandscape);
                mSurfaceRender.enableHorizontalMirror(mEnableHorizontalMirror);

                if ( null != mShaderProgram ) {
                    mSurfaceRender.setShaderProgram(mShaderProgram);
                }

                if ( null != mShaderProgramRGB ) {
                    mSurfaceRender.setShaderProgramRGB(mShaderProgramRGB);
                }

                if ( null != mShaderProgramYUV ) {
                    mSurfaceRender.setShaderProgramYUV(mShaderProgramYUV);
                }

                mSurfaceRender.setEnable(true);
                // onSurfaceCreated gets null arguments, so a renderer passed here must not need
                // the GL or config objects.
                if(renderer != null)renderer.onSurfaceCreated(null, null);
                mSurfaceRender.setRenderEffect(mPreview_render_effect, mPreview_render_effect_para);
            }
            else
            {
                WseLog.w(TAG, "Surface Init: "+ surface + " surface is invalid");
            }
        }
    }

    /**
     * Call when surface changed.
     */
    public void surfaceChanged(Surface surface, int width, int height) {
        // Runs outside mRealSurfaceLock and only sets the picture and target sizes of the current
        // preview, then recomputes the reported render size.
        WseLog.i(TAG, "surface changed: "+ surface);
        if (null != mSurfaceRender) {
            mSurfaceRender.setPicture2D(mSourceWidth, mSourceHeight);
            mSurfaceRender.setTarget2D(width, height);
        }

        dealwithRenderSize();
    }

    /**
     * Call when surface destroyed.
     */
    public void surfaceDestroyed(Surface surface) {
        WseLog.i(TAG, "surface destroyed: "+ surface);
        // Releases the preview under the surface lock so no frame callback draws on it meanwhile.
        // It then binds the dummy so later frame callbacks still have a current context.
        synchronized (mRealSurfaceLock) {
            if (null != mSurfaceRender) {
                mSurfaceRender.release();
                mSurfaceRender = null;
                isFirstTextureEx = true;
                makeStandbyCurrent();
            }
            // Notifies even when there was no preview, waking one thread in
            // waitUntilSurfaceDestroyed.
            mRealSurfaceLock.notify();
        }
    }
    // Make a dummy stand-by surface current instead of leaving no GL context bound.
    private void makeStandbyCurrent()
    {
        if (mDummyRender != null) {
            WseLog.i(TAG, "make a dummy stand-by current");
            mDummyRender.makeCurrent();
        }
    }
    /**
     * Wait until a renderer has been set.
     */
    public void waitUntilRendererSet() {
        synchronized (mSetRendererLock) {
            // Loops until setRenderer has run, counted under the same lock, so a renderer set
            // before this call is not missed and a spurious wakeup waits again.
            while (0 == mRenderersSet) {
                try {
                    mSetRendererLock.wait();
                } catch (InterruptedException e ) {
                    WseLog.e(TAG, "wait until renderer set:" + e);
                }
            }
            // Consumes one recorded call, so the next wait blocks until another setRenderer.
            mRenderersSet--;
        }
    }

    /**
     * Wait for surface destroyed.
     */
    public void waitUntilSurfaceDestroyed() {
        synchronized (mRealSurfaceLock) {
            // Loops until surfaceDestroyed clears mSurfaceRender; an interrupt is logged and the
            // wait goes on.
            while (null != mSurfaceRender) {
                try {
                    mRealSurfaceLock.wait();
                } catch (InterruptedException e ) {
                    WseLog.e(TAG, "Wait surface destroy: " + e.toString());
                }
            }
        }
    }

    /**
     * Source changed callback.
     */
    public void sourceChanged(int width, int height) {
        // Pushes the new size as picture size to the preview and every encoder render, then
        // recomputes the reported render size.
        WseLog.i(TAG, "source changed to " +
                Integer.toString(width) + "x" +
                Integer.toString(height));
        mSourceWidth = width;
        mSourceHeight = height;
        if (null != mSurfaceRender) {
            mSurfaceRender.setPicture2D(width, height);
        }
        if(mEncodeRenders != null){
            for(GLRenderEntity enc : mEncodeRenders){
                if(enc != null){
                    enc.setPicture2D(width, height);
                }
            }
        }
        dealwithRenderSize();
    }

    /**
     * Public static and not read anywhere in this class.
     */
    public static long _XTick = 0;
    /**
     * Counts camera frames seen by textureFrameAvailable and is stamped onto each encoded output;
     * clearEncoders resets it to 0.
     */
    private int mCapturedFrames = 0;
    /**
     * When true, camera frames are neither drawn to the preview nor encoded, and renders get
     * rotation 0.
     */
    private boolean mEnableBrightness = false;

    /**
     * Up to three texture ids filled by LeJNI.UpdateTexture and passed with its returned format to
     * drawTexture.
     */
    private int[] mTextures = new int[3];

    /**
     * Update frame from decoder.
     */
    public void updateFrame(long client, int width, int height) {
        // Fetches the decoded textures first, and only then updates the source size when the frame
        // size differs.
        int format=LeJNI.UpdateTexture(client,mTextures);
        long nowTick=LeJNI.nativeTime();
        if (width != mSourceWidth || height != mSourceHeight) {
            sourceChanged(width, height);
        }
        // update texture first, and then notify encode channel to keep textures data synced
        synchronized (mRealSurfaceLock) {
            if(null != mSurfaceRender) {
                mSurfaceRender.makeCurrent();
            } else {
                mDummyRenderLogCount++;
                // Without a preview, a warning is logged once every 150 frames, and the dummy is
                // made current so the draws below have a context.
                if (mDummyRenderLogCount >= 150) {
                    WseLog.w(TAG, "[Zoombie]updateFrame surface render is NULL");
                    mDummyRenderLogCount = 0;
                }
                if (mDummyRender != null)
                    mDummyRender.makeCurrent();
            }
            if(mSurfaceEncoders != null) {
                for (int iEncIdx = 0; iEncIdx < MAX_ENCODER_NUM; iEncIdx++) {
                    SurfaceEncoder enc = mSurfaceEncoders[iEncIdx];
                    if(null != enc && mForceIDR[iEncIdx]) {
                        // Example: last forced at 1000 and now 1300 is not over 500, so the flag
                        // stays set and is checked again on later frames; at 1501 the key frame is
                        // forced and both flags clear. An instant request skips the interval.
                        if(mInstantIDR[iEncIdx] || nowTick - mLastIDRTimestamp[iEncIdx] > MinForceKeyFrameInterval) {
                            mLastIDRTimestamp[iEncIdx] = nowTick;
                            enc.forceKeyFrame();
                            mForceIDR[iEncIdx] = false;
                            mInstantIDR[iEncIdx] = false;
                        }
                    }
                }
            }
            // The preview is drawn only while its surface is still valid, inside the lock that
            // surfaceDestroyed also takes.
            if(null != mSurfaceRender && null != mSurfaceRender.getSurface() && mSurfaceRender.getSurface().isValid()) {
                mSurfaceRender.drawTexture(format, mTextures[0],mTextures[1],mTextures[2],nowTick);
            }
        }

        // Encoder renders draw outside the surface lock, after the preview. Each draw records the
        // encoder-input moment with StatusController.
        if(mEncodeRenders != null) {
            for (GLRenderEntity enc : mEncodeRenders) {
                if(enc != null) {
                    enc.drawTexture(format, mTextures[0], mTextures[1], mTextures[2], nowTick);
                    StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__ENCODER_INPUT, System.currentTimeMillis());
                }
            }
        }

        // flush runs after every encoder render has drawn this frame.
        if(mSurfaceEncoders != null) {
            for (SurfaceEncoder enc : mSurfaceEncoders) {
                if(enc != null) {
                    enc.flush();
                }
            }
        }
    }
    private boolean isFirstTextureEx = true;
    private long firstTextureExTime = 0;
    /**
     * Shared by the dummy, preview and encoder renders. It reports GL errors to native code with
     * the camera handle read under its lock.
     */
    private GLRenderEntity.OnErrorListener mErrorListener = new GLRenderEntity.OnErrorListener(){
        @Override
        public void onError(){
            synchronized (mCameraCaptureHandleLock) {
                WseLog.e(TAG, "OnErrorListener  onError==================");
                notifyGLRenderError(mCameraCaptureHandle, "GLRender error");
            }
        }
    };

    /**
     *  texture frame available callback.
     */
    public void textureFrameAvailable(SurfaceTexture st, int textureId) {
        // One timestamp is taken per frame and used both for the key-frame interval and for every
        // draw.
        long nowTick = LeJNI.nativeTime();
        // update texture first, and then notify encode channel to keep textures data synced
        synchronized (mRealSurfaceLock) {
            mCapturedFrames++;
            if(null != mSurfaceRender) {
                mSurfaceRender.makeCurrent();
            } else {
                mDummyRenderLogCount++;
                if (mDummyRenderLogCount >= 150) {
                    WseLog.w(TAG, "[Zoombie]textureFrameAvailable surface render is NULL");
                    mDummyRenderLogCount = 0;
                }
                if (mDummyRender != null)
                    mDummyRender.makeCurrent();
            }
            // Pending key-frame requests are not handled while brightness mode is on; they wait
            // until it ends.
            if(mSurfaceEncoders != null && !mEnableBrightness) {
                for (int iEncIdx = 0; iEncIdx < MAX_ENCODER_NUM; iEncIdx++) {
                    SurfaceEncoder enc = mSurfaceEncoders[iEncIdx];
                    if(null != enc && mForceIDR[iEncIdx]) {
                        if(mInstantIDR[iEncIdx] || nowTick - mLastIDRTimestamp[iEncIdx] > MinForceKeyFrameInterval) {
                            mLastIDRTimestamp[iEncIdx] = nowTick;
                            enc.forceKeyFrame();
                            mForceIDR[iEncIdx] = false;
                            mInstantIDR[iEncIdx] = false;
                        }
                    }
                }
            }

            try {
                // updateTexImage runs with the preview or dummy context already current from the
                // steps above.
                st.updateTexImage();
                isFirstTextureEx = true;
            } catch (IllegalStateException e) {
                // IllegalStateException is a RuntimeException, so this clause catches it first;
                // the frame is dropped without drawing or encoding.
                e.printStackTrace();
                return;
            } catch (RuntimeException e) {
                // The first-failure time is reset when the preview surface is destroyed and after a
                // successful update.
                if(isFirstTextureEx) {
                    firstTextureExTime = System.currentTimeMillis();
                    isFirstTextureEx = false;
                }
                long tmpTick = System.currentTimeMillis();
                // Other runtime failures still let the frame draw. Once failures have gone on for
                // more than 10000 ms since the first one, each further failure reports a GL render
                // error.
                if ( (tmpTick - firstTextureExTime) > 10000) {
                    notifyGLRenderError(mCameraCaptureHandle, "textureFrameAvailable");
                }
            }

            if (!mEnableBrightness && null != mSurfaceRender && null != mSurfaceRender.getSurface() && mSurfaceRender.getSurface().isValid()) {
                mSurfaceRender.draw(textureId, nowTick);
            }
        }

        // do encode
        if(mEncodeRenders != null && !mEnableBrightness) {
            for (GLRenderEntity enc : mEncodeRenders) {
                if(enc != null) {
                    enc.draw(textureId, nowTick);
                    StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__ENCODER_INPUT, System.currentTimeMillis());
                }
            }
        }

        if(mSurfaceEncoders != null && !mEnableBrightness) {
            for (SurfaceEncoder enc : mSurfaceEncoders) {
                if(enc != null) {
                    enc.flush();
                }
            }
        }
    }

    /**
     * Get OES Texture ID.
     */
    public int getTextureId() {
        // The OES texture made in the constructor, -1 after release().
        return mTextureId;
    }

    /**
     * Setup encoder.
     */
    public void encodeSetParam(SvcEncodeSpacialParam[] encParam) {
        // An empty array frees every encoder and binds the dummy, so later frames still have a
        // context.
        if(encParam.length == 0) {
            WseLog.d(TAG, "Encoders are released, and setup dummy egl context");
            clearEncoders();
            if (mDummyRender != null) {
                mDummyRender.makeCurrent();
            }
            return;
        }
        // disable all the encoders first and then add back individually if
        // it exists...
        for(GLRenderEntity enc : mEncodeRenders) {
            if(enc != null) {
                enc.setEnable(false);
            }
        }

        for(SvcEncodeSpacialParam param : encParam) {
            // Two parameters on the same tier both apply, and the later one's frame rate and
            // bitrate win.
            int idx = getEncodeRenderIdx(param);
            if(idx >= 0){
                if ( null == mSurfaceEncoders[idx] ) {
                    // A new encoder starts at the tier's default bitrate and profile level; the
                    // check below rebuilds it when the request differs.
                    createEncoder(idx);
                }

                SurfaceEncoder encoder = mSurfaceEncoders[idx];
                int normalizedBitrate = getNormalizedBitrate(param.mBitrate, idx);

                mSurfaceEncoders[idx].setFrameRate(param.mFrameRate);
                // Example: a 1280x720 request at 1000000 maps to tier 2 and normalizes to 964000.
                // That differs from the default 1364000, so the encoder is rebuilt at the same
                // size.
                if(normalizedBitrate != encoder.bitrate() ||
                        param.mProfileLevel != mSurfaceEncoders[idx].profileLevel()) {
                    resetEncoder(idx, false, normalizedBitrate, param.mProfileLevel);
                }
                mEncodeRenders[idx].setFrameRate(param.mFrameRate);
                mEncodeRenders[idx].setEnable(true);
                WseLog.i(TAG, "encodeSetParam: idx = " + idx + ", bitrate = " + param.mBitrate + ",fps = " + param.mFrameRate + ", normalizedBitrate = " + normalizedBitrate + ", profileLevel = " + param.mProfileLevel);
            }
        }
    }

    /**
     * Matches a key packed as width<<16 | height against the tier table; 640x360 packs to 41943400
     * and gives 1. Returns -1 for the input -1, which means all tiers, and -2 when no tier
     * matches.
     */
    public int getEncoderIndexFromResolutionIndex(int iResolutionIndex)
    {
        int iEncoderIndex = -1;
        if(iResolutionIndex != -1) {
            iEncoderIndex = -2;
            for (int i = 0; i < MAX_ENCODER_NUM; i++) {
                if ((ENCODE_RESOLUTION_LIST[i << 1] << 16 | ENCODE_RESOLUTION_LIST[(i << 1) + 1]) == iResolutionIndex) {
                    iEncoderIndex = i;
                    break;
                }
            }
        }

        return iEncoderIndex;
    }

    /**
     * Only sets flags; the key frame itself is forced by the next frame callback that passes the
     * interval check.
     */
    public void encodeForceKeyFrame(int iInstant, int iResolutionIndex) {
        int iEncoderIndex = getEncoderIndexFromResolutionIndex(iResolutionIndex);

        if(iEncoderIndex >= 0) {
            mForceIDR[iEncoderIndex] = true;
            mInstantIDR[iEncoderIndex] = (iInstant != 0);
            // Low 16 bits give the height, and the bits above them the width.
            WseLog.i(TAG, "ForceKeyFrame for specific layer, Resolution = " + (iResolutionIndex >> 16) + "x" + (iResolutionIndex&0xFFFF) +" iEncodeIndex = " + iEncoderIndex + " iInstant = " + iInstant);
        } else if(iEncoderIndex == -1) {
            // The all-layer request marks 180p, 360p, 720p and 1080p.
            mForceIDR[ENCODER_1080P_IDX] = mForceIDR[ENCODER_720P_IDX] = mForceIDR[ENCODER_360P_IDX] = mForceIDR[ENCODER_180P_IDX] = true;
            // All four tiers share the same instant setting.
            mInstantIDR[ENCODER_1080P_IDX] = mInstantIDR[ENCODER_720P_IDX] = mInstantIDR[ENCODER_360P_IDX] = mInstantIDR[ENCODER_180P_IDX] = (iInstant != 0);
            WseLog.i(TAG, "ForceKeyFrame for all layer, iResolutionIndex = " + iResolutionIndex + " iInstant = " + iInstant);
        } else {
            WseLog.w(TAG, "ForceKeyFrame of iResolutionIndex = " + iResolutionIndex + " is not found, iInstant = " + iInstant);
        }
    }

    /**
     * Set native sink for receiving the encoded data.
     */
    public void setNativeDataSink(long ds) {
        // Guarded by the same lock as onDataOutput, so a sink is never swapped while an output is
        // being delivered.
        synchronized (mNativeDataSinkLock) {
            mNativeDataSink = ds;
        }
    }

    public void setRotation(int r) {
        // With CVO on, rotation travels in the output timestamps and encoded frames stay
        // unrotated. With it off, the stored rotation is 0 and the frames themselves are rotated.
        mRotation = mEnableCVO ? r : 0;
        if(!mEnableCVO) {
            // Runs before the encoder renders get their new rotation, so they are rebuilt at the
            // swapped size first.
            dealwithRotation(r); // the rotated frames will be encoded, so fix encode resolution
            if(mEncodeRenders != null) {
                for (GLRenderEntity enc : mEncodeRenders) {
                    if(enc != null) {
                        enc.setRotation(mEnableBrightness ? 0: r);
                    }
                }
            }
        }
        if (mSurfaceRender != null) {
            // The preview always follows the rotation unless brightness mode is on.
            mSurfaceRender.setRotation(mEnableBrightness ? 0: r);
        }

        dealwithRenderSize();
    }

    public void setForceLandscape(int force_landscape) {
        // Any nonzero value turns forced landscape on.
        if (force_landscape == 0) {
            mLandscape = false;
        } else {
            mLandscape = true;
        }

        if(mSurfaceRender != null) {
            mSurfaceRender.setLandscape(mLandscape);
        }

        // Only existing entities get the flag; createEncoder and resetEncoder read mLandscape for
        // later ones.
        if(mEncodeRenders != null)
        {
            for(GLRenderEntity enc : mEncodeRenders)
            {
                if(enc != null)
                {
                    enc.setLandscape(mLandscape);
                }
            }
        }

        // The encoder sizes are not changed here; only the next orientation reset or a new encoder
        // uses the flag.
        dealwithRenderSize();
    }

    public void SetRenderEffect4Preview(int effect, int param) {
        // Held under the surface lock so the stored effect and the preview entity stay in step
        // with surfaceInit.
        synchronized(mRealSurfaceLock)
        {
            mPreview_render_effect = effect;
            mPreview_render_effect_para = param;

            if (null != mSurfaceRender)
            {
                mSurfaceRender.setRenderEffect(mPreview_render_effect, param);
            }
        }
    }

    /**
     * Read on each frame callback, without a lock.
     */
    public void enableBrightness(boolean bEnableBrightness) {
        mEnableBrightness = bEnableBrightness;
        WseLog.i(TAG, "RenderKernel::enableBrightness, mEnableBrightness = " + mEnableBrightness);
    }

    public void enableCVO(boolean bEnableCVO) {
        mEnableCVO = bEnableCVO;
        // Turning CVO on moves encoding to landscape size with no rotation. Turning it off changes
        // only the flag until the next setRotation.
        if(mEnableCVO) {
            int rotation = 0;
            dealwithRotation(rotation);

            if(mEncodeRenders != null) {
                for (GLRenderEntity enc : mEncodeRenders) {
                    if(enc != null) {
                        enc.setRotation(rotation);
                    }
                }
            }
        }
        WseLog.i(TAG, "RenderKernel::enableCVO, mEnableCVO = " + mEnableCVO);
    }

    public void setProcessHandle(long l) {
        synchronized(mProcessHandleLock) {
            mProcessHandle = l;
            WseLog.i(TAG, "setProcessHandle:" + l);
        }
    }

    /**
     * Choose the encode paramter index according to 'SvcEncodeSpacialParam encParam'
     *
     * @param encParam
     * @return 0 -> 180p, 1 -> 360p, 2 -> 720p, 3 -> 1080p
     */
    private int getEncodeRenderIdx(SvcEncodeSpacialParam encParam) {
        // Scans from the largest tier down and picks the first one the requested size fully
        // covers; 960x540 gives tier 1. A size below 320x180 falls back to tier 0.
        for(int i = (ENCODE_RESOLUTION_LIST.length/2) -1; i >= 0; --i) {
            if((encParam.mWidth >= ENCODE_RESOLUTION_LIST[i << 1]) &&
                    (encParam.mHeight >= ENCODE_RESOLUTION_LIST[(i << 1) + 1])) {
                return i;
            }
        }
        WseLog.w(TAG, "Can't get correct encode paramters, fix encode resolution to 180p");
        return 0;
    }

    /**
     * Create encoder with given index.
     */
    private void createEncoder(int idx)
    {
        // Rejects indices past the last tier.
        if(idx >= MAX_ENCODER_NUM) {
            WseLog.e(TAG, "createEncoder, invalid idx=" + idx);
            return;
        }
        int swapIdx = 0, noSwapIdx = 1;
        // Portrait without forced landscape swaps the pair, so tier 2 becomes 720 wide and 1280
        // high.
        if((Configuration.ORIENTATION_PORTRAIT == gOrientation) && !mLandscape) {
            // We will do orientation with encoder width/height setting
            // For portrait, width is smaller than height
            swapIdx = 1;
            noSwapIdx = 0;
        }
        int curWidth = ENCODE_RESOLUTION_LIST[(idx << 1) + swapIdx];
        int curHeight = ENCODE_RESOLUTION_LIST[(idx << 1) + noSwapIdx];
        mSurfaceEncoders[idx] = VideoEncoder.createVideoEncoder(VideoEncoder.CODEC_TYPE_ENCODER_AVC,
                curWidth,
                curHeight,
                DEFAULT_BITRATE_LIST[idx],
                PROFILE_LEVEL[idx],
                mOutputParamPool,
                this);
        // Each encoder gets its own render entity bound to the encoder's input surface, sized from
        // the current source to the tier size.
        mEncodeRenders[idx] = new GLRenderEntity(mEgl, mSurfaceEncoders[idx].getSurface(), mErrorListener, null);
        mEncodeRenders[idx].setName("encoder" + idx);
        mEncodeRenders[idx].setPicture2D(mSourceWidth, mSourceHeight);
        mEncodeRenders[idx].setTarget2D(curWidth, curHeight);
        mEncodeRenders[idx].setLandscape(mLandscape);

        if ( null != mShaderProgram ) {
            mEncodeRenders[idx].setShaderProgram(mShaderProgram);
        }

        if(null != mShaderProgramRGB) {
            mEncodeRenders[idx].setShaderProgramRGB(mShaderProgramRGB);
        }

        if(null != mShaderProgramYUV) {
            mEncodeRenders[idx].setShaderProgramYUV(mShaderProgramYUV);
        }
    }

    /**
     * Releases render entities before their encoders, since each entity draws into its encoder's
     * surface.
     */
    private void clearEncoders() {
        WseLog.i(TAG, "clearEncoders");
        mCapturedFrames = 0;
        if(mEncodeRenders != null) {
            for (int i = 0; i < MAX_ENCODER_NUM; i++) {
                if (mEncodeRenders[i] != null) {
                    mEncodeRenders[i].release();
                    mEncodeRenders[i] = null;
                }
            }
        }

        if(mSurfaceEncoders != null) {
            for (int i = 0; i < MAX_ENCODER_NUM; i++) {
                if (mSurfaceEncoders[i] != null) {
                    mSurfaceEncoders[i].release();
                    mSurfaceEncoders[i] = null;
                }
            }
        }
    }

    /**
     * Skips everything when the main program is null, even if the RGB or YUV program exists.
     */
    protected void setEncodersShaderProgram() {
        if (null != mShaderProgram && mEncodeRenders != null) {
            for(GLRenderEntity enc : mEncodeRenders) {
                if(enc != null) {
                    enc.setShaderProgram(mShaderProgram);
                    enc.setShaderProgramRGB(mShaderProgramRGB);
                    enc.setShaderProgramYUV(mShaderProgramYUV);
                }
            }
        }
    }

    /**
     * Deal with rotation: when the orientation changes, the encoders are reset
     * with width and height swapped.
     */
    protected  void dealwithRotation(int rotation){
        int tmpOrientation;
        // Portrait only for 90/270 degree rotation without the force landscape option
        if (((90 == rotation) || (270 == rotation)) && !mLandscape) {
            tmpOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            tmpOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        // Encoders are rebuilt only when the derived orientation actually changes, so repeating
        // the same rotation costs nothing.
        if(gOrientation != tmpOrientation) {
            int tmpBitrate, tmpProfileLevel;
            // Each existing encoder keeps its bitrate and profile level but has its width and
            // height swapped.
            for ( int i = 0; i < MAX_ENCODER_NUM; i++ ) {
                if ( null != mSurfaceEncoders[i] ) {
                    tmpBitrate = mSurfaceEncoders[i].bitrate();
                    tmpProfileLevel = mSurfaceEncoders[i].profileLevel();
                    // processing orientation resolution swap here
                    resetEncoder(i, true, tmpBitrate, tmpProfileLevel);
                }
            }

            // should set new orientation after reset encoders
            gOrientation = tmpOrientation;
        }
    }

    /**
     * Reads size, frame rate and enabled state before releasing, since the render is then rebuilt
     * from them. The same encoder object is reconfigured, and a new render is made on the surface
     * getSurface returns afterwards.
     */
    protected void resetEncoder(int idx, boolean isSwapWH, int bitrate, int profileLevel) {
        int tmpWidth = mSurfaceEncoders[idx].width();
        int tmpHeight = mSurfaceEncoders[idx].height();
        int tmpFps = mSurfaceEncoders[idx].frameRate();
        boolean tmpEnable = mEncodeRenders[idx].getEnable();

        mEncodeRenders[idx].release();
        mEncodeRenders[idx] = null;
        mSurfaceEncoders[idx].release();
        //processing orientation resolution swap here
        if (isSwapWH) {
            mSurfaceEncoders[idx].configure(VideoEncoder.CODEC_TYPE_ENCODER_AVC, tmpHeight, tmpWidth, bitrate, tmpFps, profileLevel);
        } else {
            mSurfaceEncoders[idx].configure(VideoEncoder.CODEC_TYPE_ENCODER_AVC, tmpWidth, tmpHeight, bitrate, tmpFps, profileLevel);
        }
        mEncodeRenders[idx] = new GLRenderEntity(mEgl, mSurfaceEncoders[idx].getSurface(), mErrorListener, null);
        mEncodeRenders[idx].setName("encoder" + idx);
        mEncodeRenders[idx].setPicture2D(mSourceWidth, mSourceHeight);
        //processing orientation resolution swap here
        if (isSwapWH) {
            mEncodeRenders[idx].setTarget2D(tmpHeight, tmpWidth);
        } else {
            mEncodeRenders[idx].setTarget2D(tmpWidth, tmpHeight);
        }
        mEncodeRenders[idx].setEnable(tmpEnable);
        mEncodeRenders[idx].setFrameRate(tmpFps);
        mEncodeRenders[idx].setShaderProgram(mShaderProgram);
        mEncodeRenders[idx].setShaderProgramRGB(mShaderProgramRGB);
        mEncodeRenders[idx].setShaderProgramYUV(mShaderProgramYUV);
        // The render gets the shader programs and landscape flag again, since the old entity's
        // settings are lost.
        mEncodeRenders[idx].setLandscape(mLandscape);
    }

    protected int getNormalizedBitrate(int bitrate, int idx) {
        // Picks the highest step not above the request, and the lowest step when the request is
        // below all of them. Example: tier 1 with 480000 gives 450000, since 512000 is above it.
        int normalizedBitrate = BITRATE_LIST[idx][0];
        for(int i = 1; i < BITRATE_STEP_NUM; i++) {
            if(BITRATE_LIST[idx][i] <= bitrate) {
                normalizedBitrate = BITRATE_LIST[idx][i];
            } else {
                break;
            }
        }
        return normalizedBitrate;
    }

    private long encodeRotationToTimestamp(long timestamp, int rotation) {
        // Clears the two low bits of the timestamp and stores rotation/90 there. Example:
        // timestamp 1001 with rotation 270 becomes 1000 | 3 = 1003.
        return (timestamp & (~ 3)) | (rotation / 90);
    }

    /**
     * Derives the render size native code is told about. Examples for a 1280x720 source: landscape
     * gives 1280x720; portrait swaps to 720x1280 and then sets width to 1280*9/16 = 720; forced
     * landscape in portrait takes the larger side, giving 1280x720.
     */
    protected void dealwithRenderSize(){
        int tmpWidth = mSourceWidth;
        int tmpHeight = mSourceHeight;

        if(Configuration.ORIENTATION_PORTRAIT == gOrientation) {
            // swap default resolution if camera goes with portrait
            tmpWidth = mSourceHeight;
            tmpHeight = mSourceWidth;
        }

        if(mLandscape){
            tmpWidth = tmpWidth > tmpHeight ? tmpWidth : tmpHeight;
            tmpHeight = tmpWidth * ASPECT_RATIO_H / ASPECT_RATIO_W;
        } else if(Configuration.ORIENTATION_LANDSCAPE == gOrientation) {
            tmpHeight = tmpWidth * ASPECT_RATIO_H / ASPECT_RATIO_W;
        } else {
            tmpWidth = tmpHeight * ASPECT_RATIO_H / ASPECT_RATIO_W;
        }

        // Native code is told only when the size changes and a process handle is set; the stored
        // size updates either way.
        if(tmpWidth != mVideoWidth || tmpHeight != mVideoHeight){
            mVideoWidth = tmpWidth;
            mVideoHeight = tmpHeight;
            WseLog.i(TAG, "dealwithRenderSize,mVideoWidth=" + mVideoWidth + ",mVideoHeight=" + mVideoHeight);
            synchronized (mProcessHandleLock) {
                if(mProcessHandle != 0){
                    onRenderSizeChanged(mProcessHandle, mVideoWidth, mVideoHeight);
                }
            }
        }
    }

    @Override
    public void onDataOutput(SvcEncodeOutputParam outputParam, VideoEncoder encoder) {
        // Encoder callback. Output is dropped while no sink is set; otherwise rotation and the
        // captured-frame count are added before the output goes to native code.
        synchronized (mNativeDataSinkLock) {
            if(0 != mNativeDataSink) {
                outputParam.timestamp  = encodeRotationToTimestamp(outputParam.timestamp, mRotation);  // carry rotation in the low bits of the timestamp
                outputParam.capturedFrames = mCapturedFrames;
                onVideoEncoded(mNativeDataSink, outputParam);
            }
        }
    }

    /**
     * Result of the last createDecodedGLRender: 0 ok or no surface, 1 invalid surface, 2 GL error
     * while building the entity.
     */
    private int mGLRenderEntityResult = 0;
    void createDecodedGLRender(AvcDecoder dec) {
        Surface surf = dec._querySurface();
        WseLog.i(TAG, "createDecodedGLRender, surface:"+ surf);
        GLRenderEntity render = null;
        mGLRenderEntityResult = 0;

        // A null surface creates nothing, yet the decoder is still signalled below.
        if (surf != null)
        {
            if (!surf.isValid()) {
                mGLRenderEntityResult = 1;
            } else {
                // temporary error handler records the failure; it is reported after signalling the decoder
                GLRenderEntity.OnErrorListener tmpErrorHandler = new GLRenderEntity.OnErrorListener() {
                    public void onError() {
                        mGLRenderEntityResult = 2;
                    }
                };
                render = new GLRenderEntity(mEgl, surf, tmpErrorHandler, dec.getRenderer());
                render.setName("decoder");
                render.setShaderProgram(mShaderProgram);
                render.setShaderProgramRGB(mShaderProgramRGB);
                render.setShaderProgramYUV(mShaderProgramYUV);
                render.setEnable(true);
                render.setRotation(0);
                // The decoder keeps the entity, and the list holds it so setRenderer can find it
                // by surface.
                dec._restoreRender(render);
                mDecodeRenders.add(render);
                if(dec.getRenderer() != null)
                {
                    dec.getRenderer().onSurfaceCreated(null, null);
                }
            }
        }

        // The decoder is signalled before any throw or error report, so its wait ends on every
        // path.
        dec.signal(AvcDecoder.WAIT_FOR_RENDER_ENTITY_AVAILABLE);

        if ( mGLRenderEntityResult == 1 ) {
            // A failure during construction goes to the shared listener, which tells native code
            // through the camera handle.
            throw new IllegalArgumentException("[RenderKernel]Surface is INVALID");
        } else if ( mGLRenderEntityResult == 2 ) {
            if ( null != mErrorListener ) {
                mErrorListener.onError();
            }
        }
    }
    public void destroyDecodedGLRender(AvcDecoder dec) {
        WseLog.i(TAG, "destroyDecodedGLRender");
        // The render is removed by identity, so it must be the same entity that
        // createDecodedGLRender added, taken before _releaseRender clears it.
        mDecodeRenders.remove(dec.GetGLRenderEntity());
        dec._releaseRender();
        // Binds the dummy before signalling, so a context stays current after the decoder's
        // surface is gone.
        makeStandbyCurrent();
        dec.signal(AvcDecoder.WAIT_FOR_RENDER_ENTITY_RELEASED);
    }
    public void createDecodedTexture(AvcDecoder dec) {
        // Each call makes a new OES texture for the decoder and then signals that it is ready.
        int tex = TextureHelper.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        dec._restoreTexture(tex);
        dec.signal(AvcDecoder.WAIT_FOR_TEXTURE_AVAILABLE);
    }
    /**
     * A null decoder is ignored.
     */
    public void drawDecodedTexture(AvcDecoder dec, int tex) {
        if(dec != null){
            dec._drawTexture(tex);
        }
    }
    public void setRenderTarget2D(GLRenderEntity render, int width, int height) {
        if(render != null){
            WseLog.d(TAG, "setRenderTarget2D: " +width + "x " + height);
            render.setTarget2D(width, height);
        }
    }

    public void setRenderPicture2D(GLRenderEntity render, int xSize, int ySize) {
        if(render != null){
            WseLog.d(TAG, "setRenderPicture2D: " +xSize + "x " + ySize);
            render.setPicture2D(xSize, ySize);
        }
    }

    /**
     * Logs width and height before the origin, though the call takes the origin first.
     */
    public void setRenderPictureSeen2D(GLRenderEntity render, int xOri, int yOri, int width, int height) {
        if(render != null){
            WseLog.d(TAG, "setRenderPictureSeen2D: " + width + "x" + height +
                    "(" + xOri + "," + yOri + ")");
            render.setPictureSeenArea(xOri, yOri, width, height);
        }
    }

    public void setCameraCaptureHandle(long handle) {
        synchronized (mCameraCaptureHandleLock) {
            mCameraCaptureHandle = handle;
            WseLog.i(TAG, "setCameraCaptureHandle:" + handle);
        }
    }

    public void enableHorizontalMirror(boolean enableHorizontalMirror) {
        // Stored so a preview created later picks it up; only the preview mirrors, not the
        // encoders.
        mEnableHorizontalMirror = enableHorizontalMirror;
        if (mSurfaceRender != null) {
            mSurfaceRender.enableHorizontalMirror(mEnableHorizontalMirror);
            WseLog.i(TAG, "enableHorizontalMirror mSurfaceRender != null ======== " + mEnableHorizontalMirror);
        }
    }

    /**
     * Implemented in native code: encoded output, render-size changes and GL error reports go out
     * through these.
     */
    private static native void onVideoEncoded(long sink, SvcEncodeOutputParam outputParam);
    private static native void onRenderSizeChanged(long processHandle, int width, int height);
    private static native void notifyGLRenderError(long captureHandle, String flags);
}
