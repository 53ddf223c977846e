/*
 * Drives one Android Camera2 device and sends each preview frame to three places: a GL texture
 * owned by RenderThread, native code as YUV_420_888 planes through the native handle, and an
 * optional static secondary consumer. Calls run in order: EnableCamera2 stores the context, init
 * reads the camera's characteristics, setFormat picks size, format and frame-rate range from them,
 * setHandle supplies the native handle, and start opens the device on a new handler thread.
 * onOpened then builds a session with a texture surface, a YUV reader and a JPEG still reader, and
 * onConfigured starts a repeating preview request on the first two. stop closes session and device
 * and joins the thread, then uninit releases the surfaces. Device errors and failed session setup
 * reach native code through notifyCameraDie.
 */
package com.daltadex.wseclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.daltadex.wseclient.grafika.RenderThread;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The device and session callbacks and closeCamera all lock WseCamera2Capture.class rather than
 * this, so every instance shares one lock.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class WseCamera2Capture implements SurfaceTexture.OnFrameAvailableListener
{
    static final String TAG = "WseCamera2Capture";
    static final int iCAMERA_FACING_FRONT = 0;              //same as Camera2.LENS_FACING_FRONT
    static final int iCAMERA_FACING_BACK = 1;               //same as Camera2.LENS_FACING_BACK
    public static boolean mbOccupiedByMe = false;
    /**
     * Display rotation in degrees, one of 0, 90, 180 or 270, shared by all instances and read by
     * getVideoOrientation on every frame.
     */
    static int mDisplayRotation = 0;
    /**
     * Frame rates in frames per second; a fixed range counts as a match for the request when its
     * rate differs from it by less than this.
     */
    private static final int TOLERABLE_FPS_OFFSET = 3;
    /**
     * Optional secondary consumer shared by all instances; when set it hears of reader setup,
     * camera open, each YUV frame and both stages of closing.
     */
    private static IWseCamera2CaptureMinor mCameraMinor;

    static public void setMinorCapture(IWseCamera2CaptureMinor minorCapture)
    {
        // Takes effect at the next reader setup or open, since each hook checks the field at the
        // moment it runs.
        mCameraMinor = minorCapture;
    }

    private static native void notifyCameraDie(long handle);

    private static native void updateCaptureDataByteArray(long handle, ByteBuffer buffer0, ByteBuffer buffer1, ByteBuffer buffer2, int width, int height, int iFormat, int iRotation, int ybuffer0PixelStride, int ybuffer0RowStride, int uPixelStride, int uvRowStride, int vPixelStride, int vRowStride);

    /**
     * AE target frame-rate range picked by setRobustFPS; it stays null until setFormat runs and is
     * copied into the preview request when the camera opens.
     */
    Range <Integer> bestFpsRange = null;

    String mCameraId;
    int mVideoType;
    int mWidth;
    int mHeight;
    int mCameraFacing;
    int mCameraOrientation;
    /**
     * Native capture handle given to setHandle; 0 until then, and passed as-is to both native
     * callbacks.
     */
    long mNativeCameraHandle;
    boolean mEnableDataCallback;
    boolean mbStabilization;
    /**
     * GL texture id obtained from RenderThread; -1 until initTextureSurface runs.
     */
    int mTextureId;

    // SurfaceTexture which will be partner with opengl texture.
    SurfaceTexture mSurfaceTexture = null;
    private Size mPreviewSize;
    /**
     * Handler on the thread made by initLooper; the device, session, capture and YUV reader
     * callbacks are all delivered here.
     */
    private Handler mPreviewHandler;
    private HandlerThread mHandlerThread;
    private static WseCamera2Capture mStaticThis = null;
    private CameraCaptureSession mSession;
    private CameraManager mCameraManager;
    private CameraCharacteristics mCharacteristics;
    private StreamConfigurationMap mMap;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mPreviewBuilder;
    private static Context mContext;
    private ImageReader mImageReader;
    private ImageReader mStillImageReader;
    /**
     * Bytes of the latest JPEG from the still reader; mNewImageAvailable is raised with each copy
     * and stays raised until resetIsNewImageAvailable is called.
     */
    private byte[] mImageBytes = null;
    private boolean mNewImageAvailable = false;
    private int debugFirstRaw = 0;
    private int debugFirstTexture = 0;
    int mFrameCount;
    int mTextureCount;

    /*******************************************************
     * common functions
     *******************************************************/
    public WseCamera2Capture(int deviceID)
    {
        // CameraManager identifies cameras by string id, so the numeric device id is kept as its
        // decimal string.
        mCameraId = String.valueOf(deviceID);
        WseLog.i(TAG, "mCameraId" + mCameraId);
        mVideoType = 0;
        mWidth = 0;
        mHeight = 0;
        // Placeholder until init reads LENS_FACING; before that the front-camera paths in
        // mirroring and orientation are not taken.
        mCameraFacing = iCAMERA_FACING_BACK;
        mCameraOrientation = 0;
        mNativeCameraHandle = 0;
        mEnableDataCallback = true;
        mbStabilization = false;
        mSurfaceTexture = null;
        mTextureId = -1;
        mFrameCount = 0;
        mTextureCount = 0;
        mStaticThis = this;
    }

    /*******************************************************
     * common functions
     *******************************************************/
    public static void setDisplayRotation(int dspRot)
    {
        // Maps the Surface.ROTATION_* constants to degrees; an unknown value is logged and the
        // previous rotation is kept.
        switch (dspRot)
        {
            case Surface.ROTATION_0:
                mDisplayRotation = 0;
                break;

            case Surface.ROTATION_90:
                mDisplayRotation = 90;
                break;

            case Surface.ROTATION_180:
                mDisplayRotation = 180;
                break;

            case Surface.ROTATION_270:
                mDisplayRotation = 270;
                break;

            default:
                WseLog.w(TAG, "display rotation param is invalid," + dspRot);
                break;
        }
    }

    public static void EnableCamera2(Context context)
    {
        // Stored statically so every instance can reach CameraManager; init returns false until
        // this has been called.
        mContext = context;
        WseLog.i(TAG, "EnableCamera2, setApplicationContext " + mContext);
    }

    private CameraDevice.StateCallback DeviceStateCallback = new CameraDevice.StateCallback() {
        // Runs on mPreviewHandler once openCamera succeeds; the device is stored before the
        // session is built because createCameraPreviewSession reads it.
        @Override
        public void onOpened(CameraDevice camera) {
            synchronized (WseCamera2Capture.class) {
                WseLog.i(TAG, "DeviceStateCallback onOpened sync");
                mCameraDevice = camera;
                createCameraPreviewSession();
            }
        }

        // Closes and forgets the device without telling native code, unlike onError below.
        @Override
        public void onDisconnected(CameraDevice camera) {
            synchronized (WseCamera2Capture.class) {
                WseLog.i(TAG, "DeviceStateCallback onDisconnected sync");
                camera.close();
                mCameraDevice = null;
            }
        }

        // Whatever the error code, the device is closed, dropped and reported to native code; the
        // switch only picks the log text.
        @Override
        public void onError(CameraDevice camera, int error) {
            synchronized (WseCamera2Capture.class) {

                switch (error)
                {
                    case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                        WseLog.w(TAG, "camera device has encountered a fatal error");
                        break;
                    case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                        WseLog.w(TAG, "camera device could not be opened due to a device policy");
                        break;
                    case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                        WseLog.w(TAG, "camera device is in use already");
                        break;
                    case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                        WseLog.w(TAG, "camera service has encountered a fatal error");
                        break;
                    case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                        WseLog.w(TAG, "camera device could not be opened because there are too many other open camera devices");
                        break;
                }

                WseLog.i(TAG, "DeviceStateCallback onError sync: " + error);
                camera.close();
                mCameraDevice = null;
                // The native side learns of the loss only through this handle, so a handle of 0
                // set before setHandle is what gets reported.
                notifyCameraDie(mNativeCameraHandle);
            }
        }
    };

    public static Context getmContext() {
        return mContext;
    }

    /**
     * Needs mPreviewSize and bestFpsRange from setFormat; it runs under the class lock from
     * onOpened on the handler thread. On CameraAccessException no session is made and only the
     * stack trace is printed.
     */
    private void createCameraPreviewSession()
    {
        try
        {
            Log.i(TAG, "createCameraPreviewSession");
            //get capture request builder
            mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            // Applied to the builder before targets are added; the builder is only built in
            // onConfigured, so all settings are in place by then.
            initPreviewBuilder();

            //init preview surface
            Surface textureSurface = initTextureSurface();

            //init preview image reader
            Surface imageReaderSurface = initImageReader();

            // Only the texture and YUV surfaces are targets of the repeating preview request; the
            // still reader surface is only listed among the session outputs.
            mPreviewBuilder.addTarget(textureSurface);

            mPreviewBuilder.addTarget(imageReaderSurface);

            //init still image reader
            Surface stillImageReaderSurface = initStillImageReader();

            // A request may only target surfaces declared when the session is created, so all
            // three outputs are listed here up front.
            List<Surface> outputSurfaces = new ArrayList<>();
            outputSurfaces.add(textureSurface);
            outputSurfaces.add(imageReaderSurface);
            outputSurfaces.add(stillImageReaderSurface);

            mCameraDevice.createCaptureSession(outputSurfaces, mSessionPreviewStateCallback, mPreviewHandler);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stabilization is read when the camera opens, so setStabilization only affects sessions
     * created after it is called.
     */
    private void initPreviewBuilder()
    {
        if(mPreviewBuilder == null)
            return;

        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        // With a range from setRobustFPS, e.g. [15,30] for a request of 30, auto exposure keeps
        // the frame rate inside that range.
        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, bestFpsRange);
        if (mbStabilization == true)
            mPreviewBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
        mPreviewBuilder.set(CaptureRequest.CONTROL_MODE,CaptureRequest.CONTROL_MODE_AUTO);
    }

    private CameraCaptureSession.StateCallback mSessionPreviewStateCallback = new CameraCaptureSession.StateCallback()
    {
        // The class lock and the null check cover stop() running between open and configuration:
        // closeCamera nulls mCameraDevice under the same lock, so a late session is not started.
        @Override
        public void onConfigured(CameraCaptureSession session)
        {
            synchronized (WseCamera2Capture.class) {
                if (null == mCameraDevice) {
                    WseLog.i(TAG, "mSessionPreviewStateCallback onConfigured sync camera has closed");
                    return;
                }

                // Kept so closeCamera can stop repeating, abort and close this session.
                mSession = session;
                try {
                    WseLog.i(TAG, "mSessionPreviewStateCallback onConfigured sync");
                    session.setRepeatingRequest(mPreviewBuilder.build(), mSessionCaptureCallback, mPreviewHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session)
        {
            WseLog.i(TAG, "mSessionPreviewStateCallback onConfiguredFaile");
            synchronized (WseCamera2Capture.class) {
                // As in onConfigured, a device that stop() has already closed is not reported.
                if (null != mCameraDevice)
                    notifyCameraDie(mNativeCameraHandle);
            }
        }
    };

    /**
     * Both hooks are empty; the callback is only passed to setRepeatingRequest.
     */
    private CameraCaptureSession.CaptureCallback mSessionCaptureCallback = new CameraCaptureSession.CaptureCallback()
    {
        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult)
        {

        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
        {

        }
    };

    /**
     * Needs mPreviewSize; the camera sizes its output to the SurfaceTexture's default buffer size,
     * so it is set to the supported size chosen in setRobustSize.
     */
    private Surface initTextureSurface()
    {
        WseLog.i(TAG, "initTextureSurface === mWidth " + mPreviewSize.getWidth() + "mHeight" + mPreviewSize.getHeight());

        mTextureId = RenderThread.renderThreadGetTextureId();
        mSurfaceTexture = new SurfaceTexture(mTextureId);

        assert mSurfaceTexture != null;
        mSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        // Each frame written to this texture calls onFrameAvailable, which passes it on to
        // RenderThread.
        mSurfaceTexture.setOnFrameAvailableListener(this);

        return new Surface(mSurfaceTexture);
    }

    private Surface initStillImageReader()
    {
        // One JPEG slot at preview size; with a null handler the listener runs on the looper of
        // the calling thread, which here is the camera handler thread.
        mStillImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.JPEG, 1);
        mStillImageReader.setOnImageAvailableListener(mOnStillImageAvailableListener, null);
        return mStillImageReader.getSurface();
    }

    private Surface initImageReader()
    {
        //open image reader
        mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), mVideoType, 3);
        mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mPreviewHandler);

        Surface imageReaderSurface = mImageReader.getSurface();

        // if need add minor capture, should add some initItems
        if (mCameraMinor != null)
            mCameraMinor.onInitImageReader(mImageReader, bestFpsRange);

        return imageReaderSurface;
    }

    /**
     * Returns false when no context has been set, when the camera id is unknown, or when a
     * characteristic it reads is missing.
     */
    public boolean init()
    {
        WseLog.i(TAG, "init ++");
        if (mContext == null) {
            return false;
        }

        // init() returns false when reading the characteristics or the map fails, as setFormat
        // needs both.
        mCameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);

        try
        {
            mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            // Unboxing throws if the key is missing; the outer catch returns false.
            mCameraFacing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
            mCameraOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int supportedLevel = mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            Log.i(TAG, "mCameraFacing " + mCameraFacing + "mCameraOrientation " + mCameraOrientation + "mCamera2SupportedLevel" + supportedLevel);
            mMap = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            try
            {
                // Calling toString on a null map throws, so this log line is also the null check
                // for the stream configuration map.
                Log.i(TAG, "map " + mMap.toString());
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
                return false;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }


        WseLog.i(TAG, "init --");
        return true;
    }

    /**
     * A new thread and handler are made on each start and dropped by stopBackgroundThread, so
     * start and stop can be repeated.
     */
    private void initLooper()
    {
        // create new thread
        mHandlerThread = new HandlerThread("Camera2");
        mHandlerThread.start();

        // create new handler
        mPreviewHandler = new Handler(mHandlerThread.getLooper());
    }

     /*******************************************************
     * stop functions
     *******************************************************/
    //close camera
    private void closeCamera()
    {
        synchronized (WseCamera2Capture.class) {
            WseLog.i(TAG, "closeCamera sync ++");
            if (null != mCameraDevice)
            {
                if (mSession != null) {
                    try {
                        mSession.stopRepeating();
                        mSession.abortCaptures();
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    mSession.close();
                    mSession = null;
                }

                // if need add minor
                if (mCameraMinor != null)
                    mCameraMinor.onBeforeClose();

                mCameraDevice.close();
                mCameraDevice = null;

                // if need add minor
                if (mCameraMinor != null)
                    mCameraMinor.onClosed();
            }
            WseLog.i(TAG, "closeCamera sync --");
        }
    }

    //stop Looper
    private void stopBackgroundThread()
    {
        WseLog.i(TAG, "stopBackgroundThread ++");
        try
        {
            if(mHandlerThread != null)
            {
                mHandlerThread.quitSafely();
                mHandlerThread.join();
                mHandlerThread = null;
            }
            mPreviewHandler = null;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        WseLog.i(TAG, "stopBackgroundThread --");
    }

    /**
     * Releases the SurfaceTexture and closes the YUV and still readers, but leaves the camera
     * alone. Call stop() first so the camera no longer writes to these surfaces.
     */
    public void uninit()
    {
        WseLog.i(TAG, "uninit ++, deviceID = " + mCameraId);
        if (null != mSurfaceTexture)
        {
            WseLog.i(TAG, "mSurfaceTexture ++");
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            WseLog.i(TAG, "mSurfaceTexture --");
        }

        if (null != mImageReader)
        {
            WseLog.i(TAG, "mImageReader ++");
            mImageReader.close();
            mImageReader = null;
            WseLog.i(TAG, "mImageReader --");
        }

        if (null != mStillImageReader)
        {
            mStillImageReader.close();
            mStillImageReader = null;
        }

        // Only RenderThread's copy of the handle is reset; mNativeCameraHandle keeps its value for
        // the native callbacks.
        RenderThread.renderThreadSetCameraCaptureHandle(0);
        WseLog.i(TAG, "uninit --");
    }

    /**
     * Copies the whole first plane, which holds the JPEG bytes, into a new array sized by the
     * buffer's capacity, then raises the flag polled by isNewImageAvailable.
     */
    private final ImageReader.OnImageAvailableListener mOnStillImageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            Image acquiredImage = reader.acquireLatestImage();

            if (acquiredImage != null)
            {
                ByteBuffer buffer = acquiredImage.getPlanes()[0].getBuffer();
                mImageBytes = new byte[buffer.capacity()];
                buffer.get(mImageBytes);
                mNewImageAvailable = true;

                if (acquiredImage != null)
                {
                    acquiredImage.close();
                }

            }
        }
    };

    /**
     * Runs on mPreviewHandler for each YUV frame; any exception is caught and logged, and the
     * image is closed, so a bad frame does not stop the stream.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            Image image = null;
            try
            {
                // Logs once every 30 callbacks: the counter is reset at a multiple of 30 and then
                // incremented, so it cycles through 1 to 30.
                if (mFrameCount % 30 == 0) {
                    Log.i(TAG, "mOnImageAvailableListener ");
                    mFrameCount = 0;
                }
                mFrameCount++;

                // With data callbacks off, the latest image is still acquired and closed, which
                // drains the three-image queue while passing nothing on.
                if (mEnableDataCallback == false)
                {
                    image = reader.acquireLatestImage();
                    if (image == null)
                    {
                        return;
                    }
                    image.close();
                    return;
                }

                // acquireLatestImage drops any older queued images, so a slow listener skips
                // frames rather than falling behind.
                image = reader.acquireLatestImage();
                if (image == null)
                {
                    return;
                }

                image.getFormat();
                int width = image.getWidth();
                int height = image.getHeight();
                // Rotation is worked out per frame from the current display rotation, so rotating
                // the display changes it for the next frame.
                int iRotation = getVideoOrientation();

                Image.Plane[] planes = image.getPlanes();

                // The secondary consumer sees the image before native code and before close, while
                // its planes are still valid.
                if (mCameraMinor != null)
                    mCameraMinor.onImageAvailable(image, iRotation);

                // Hands all three planes with their own pixel and row strides to native code,
                // which must not assume tightly packed planes. The buffers belong to the image and
                // are only valid until the close below.
                updateCaptureDataByteArray(mNativeCameraHandle, planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), width, height, mVideoType, iRotation, planes[0].getPixelStride(), planes[0].getRowStride(), planes[1].getPixelStride(), planes[1].getRowStride(), planes[2].getPixelStride(), planes[2].getRowStride());

                // Releases the buffer back to the reader; without this the three slots run out and
                // no more frames arrive.
                image.close();
            } catch (Exception e)
            {
                e.printStackTrace();
                if (image != null)
                {
                    image.close();
                }
            }
        }
    };

    public boolean setStabilization(boolean bStabilization)
    {
        mbStabilization = bStabilization;
        return true;
    }

    /**
     * Logs the first texture frame once and then every 30th frame. Frames are dropped while
     * RenderThread is not running; otherwise the current orientation and the texture are handed to
     * RenderThread, whose texture the SurfaceTexture was built on.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        if (debugFirstTexture == 0) {
            debugFirstTexture = (int)System.currentTimeMillis();

            WseLog.i(TAG, "1st preview texture");
        }
        if (mTextureCount % 30 == 0) {
            WseLog.i(TAG, "Texture onFrameAvailable" + mTextureCount);
            mTextureCount = 0;
        }
        mTextureCount++;

        if (RenderThread.renderThreadIsRunning() == false) {
            WseLog.e(TAG, "RenderThread is not running");

            return;
        }
        RenderThread.renderThreadSetRotation(getVideoOrientation());
        if (surfaceTexture != null) {
            RenderThread.renderThreadTextureFrameAvailable(surfaceTexture, mTextureId);
        }
    }

    /**
     * Swaps the camera id between uninit and init without stopping the camera. mPreviewSize and
     * bestFpsRange still hold values picked from the previous camera's capabilities until
     * setFormat is called again.
     */
    public boolean changeDevice(int deviceID)
    {
        boolean bret = false;

        WseLog.i(TAG, "changeDevice begin, deviceID = " + deviceID);

        uninit();
        mCameraId = String.valueOf(deviceID);
        bret = init();

        WseLog.i(TAG, "changeDevice end  ");
        return bret;

    }

    public void enableDataCallback(boolean bEnable)
    {
        mEnableDataCallback = bEnable;
    }

    public void enableCVO(boolean bEnableCVO)
    {
        WseLog.i(TAG, "enableCVO " + bEnableCVO);
        RenderThread.renderThreadEnableCVO(bEnableCVO);
    }

    /**
     * Mirroring is only turned on for a front-facing camera as read by init; in every other case
     * RenderThread's mirroring is switched off.
     */
    public void enableSelfPreviewHorizontalMirror(boolean bSelfPreviewHorizontalMirror)
    {
        WseLog.i(TAG, "enableSelfPreviewHorizontalMirror" + bSelfPreviewHorizontalMirror);
        if (bSelfPreviewHorizontalMirror && mCameraFacing == iCAMERA_FACING_FRONT)
            RenderThread.renderThreadEnableHorizontalMirror(bSelfPreviewHorizontalMirror);
        else
        {
            WseLog.i(TAG, "only front camera can enableSelfPreviewHorizontalMirror");
            RenderThread.renderThreadEnableHorizontalMirror(false);
        }
    }

    public void setHandle(long nativeCameraHandle)
    {
        mNativeCameraHandle = nativeCameraHandle;
        RenderThread.renderThreadSetCameraCaptureHandle(mNativeCameraHandle);
    }


    /**
     * Needs a successful init, since size and frame-rate selection read mMap and mCharacteristics;
     * it must run before start because the open path reads the results.
     */
    public void setFormat(int videoType, int width, int height, int frameRate)
    {
        WseLog.i(TAG, "setFormat videoType:" + videoType + "width:" + width + " Height:" + height + "frameRate:" + frameRate);

        setRobustFormat(videoType);
        setRobustSize(width, height);
        setRobustFPS(frameRate);
    }


    /**
     * mVideoType becomes YUV_420_888, the format whose sizes setRobustSize lists, which
     * initImageReader uses for the reader and native code receives as iFormat.
     */
    public void setRobustFormat(int videoType)
    {
        mVideoType = ImageFormat.YUV_420_888;
    }

    //Use 360 as base number can avoid negtive number
    public int getVideoOrientation()
    {
        // Front camera adds display and sensor rotation, back camera subtracts display from
        // sensor. For a back sensor at 90 and display at 270: (90 - 270 + 360) % 360 = 180. For a
        // front sensor at 270 and display at 90: (90 + 270 + 360) % 360 = 0.
        int VideoRot = 0;
        if(mCameraFacing == iCAMERA_FACING_FRONT)
            VideoRot = (mDisplayRotation + mCameraOrientation + 360) % 360;
        else
            VideoRot = (mCameraOrientation - mDisplayRotation + 360) % 360;
        return VideoRot;
    }

    /**
     * Returns {format, width, height} of the chosen preview size, all zero before setFormat.
     */
    public int[] getFormat()
    {
        WseLog.i(TAG, "getFormat width = " + mWidth + ", height = " + mHeight + ", VideoType = " + mVideoType);
        return new int[]{mVideoType, mWidth, mHeight};
    }

    public Object getCamera()
    {
        return mCameraDevice;
    }

    public boolean isNewImageAvailable()
    {
        return mNewImageAvailable;
    }

    public void resetIsNewImageAvailable()
    {
        mNewImageAvailable = false;
    }

    /**
     * Needs init and setFormat first. Returning true only means the open request was issued: the
     * device opens later on the handler thread, and failures then arrive through onError. On an
     * exception here the new thread is shut down again.
     */
    public boolean start()
    {
        WseLog.i(TAG, "start, begin ");

        initLooper();
        try
        {
            //transfer preiviewhandler to opencamera, deviceStateCb, sessionPreviewSateCb also use preview handler
            mCameraManager.openCamera(mCameraId, DeviceStateCallback, mPreviewHandler);

            // The secondary consumer is asked to open the same camera id right after the main open
            // request.
            if (mCameraMinor != null)
                mCameraMinor.openCamera(mCameraManager, mCameraId);
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
            stopBackgroundThread();
            return false;
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
            stopBackgroundThread();
            return false;
        }

        WseLog.i(TAG, "start, end ");

        return true;
    }

    /**
     * The camera is closed before the thread stops, so its close callbacks can still be delivered
     * on the handler thread.
     */
    public void stop()
    {
        WseLog.i(TAG, "stop ++");

        closeCamera();
        stopBackgroundThread();
        WseLog.i(TAG, "stop --");
    }

    /**
     * Sizes come from the YUV_420_888 list; RenderThread is told the chosen width and height so
     * its source matches the camera output.
     */
    private void setRobustSize(int width, int height)
    {
        mPreviewSize = chooseOptimalSize(mMap.getOutputSizes(ImageFormat.YUV_420_888), width, height);
        mWidth = mPreviewSize.getWidth();
        mHeight = mPreviewSize.getHeight();

        RenderThread.renderThreadSourceChanged(mWidth, mHeight);
    }

    /**
     * Orders sizes by pixel count, so 1280x720 (921600) sorts before 1920x1080 (2073600).
     */
    public class CompareSizesByArea implements Comparator<Size>
    {
        @Override
        public int compare(Size lhs, Size rhs)
        {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    /**
     * Prefers the smallest supported size at least as large as the request in both dimensions,
     * otherwise the largest of the rest. From 1920x1080, 1280x720, 640x480 and 320x240: a request
     * of 700x500 gives 1280x720, 640x480 gives 640x480, and 4000x3000 gives 1920x1080.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height)
    {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        for (Size option : choices)
        {
            if (option.getWidth() >= width && option.getHeight() >= height)
            {
                bigEnough.add(option);
            }
            else
            {
                notBigEnough.add(option);
            }
        }

        if(bigEnough.size() > 0)
                return Collections.min(bigEnough, new CompareSizesByArea());
        else if(notBigEnough.size() > 0)
               return Collections.max(notBigEnough, new CompareSizesByArea());
        else
                return choices[0];
    }

    private void setRobustFPS(int fps)
    {
        // Expects at least one advertised range, since index 0 seeds the choice.
        Range<Integer>[] fpsCapabilities = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        Range<Integer> bestFps = fpsCapabilities[0];
        // Starts below every score so the first range is always taken; because ties use >=, a
        // later range with an equal score replaces an earlier one.
        int priority = -1;
        for (Range<Integer> fpsRange : fpsCapabilities)
        {
            WseLog.i(TAG, "fpsCapabilities" + fpsRange);
            int fpsPriority = decideCandidateFpsPriority(fpsRange, fps);
            // With [15,30] and [30,30] for a request of 30, [15,30] scores 2 and [30,30] scores 3,
            // so the fixed range wins.
            if (fpsPriority >= priority)
            {
                bestFps = fpsRange;
                priority = fpsPriority;
            }
        }
        bestFpsRange = bestFps;
        WseLog.i(TAG, "fps " + fps + "  bestFpsRange" + bestFpsRange);
    }

    /**
     * Scores one advertised AE fps range, in plain frames per second, against the requested rate;
     * higher wins. A fixed range (lower == upper) scores 3 when it is within TOLERABLE_FPS_OFFSET
     * of the request, e.g. [30,30] for 29 gives 1 < 3. Otherwise 2 if the range contains the
     * request, 1 if only its upper bound reaches it, else 0.
     */
    private int decideCandidateFpsPriority(Range<Integer> fps, int desiredFps)
    {
        // A fixed range outside the tolerance falls through to 0 even when its bound reaches the
        // request, e.g. [60,60] for 30 gives |60 - 30| = 30, not below 3.
        if (fps.getLower().equals(fps.getUpper()))
        {
            if (Math.abs(fps.getLower() - desiredFps) < TOLERABLE_FPS_OFFSET)
                return 3;                 // exact match of single fps
        }
        else if (fps.getLower() <= (desiredFps) && fps.getUpper() >= desiredFps)
            return 2;                 // include desired fps
        else if (fps.getUpper() >= desiredFps)
            return 1;                 // just include upper bound
        return 0;                     // other cases. most-right hand side
    }
}
