/*
 * Wraps the legacy android.hardware.Camera API to capture video for a native engine and for
 * RenderThread. init opens a camera by id, records its facing and mounting angle, and attaches a
 * SurfaceTexture; setFormat negotiates format, size, frame rate and focus, then reads back what
 * the camera accepted; start queues preview buffers and callbacks and begins preview. Raw frames
 * reach onPreviewFrame and go to native code through updateCaptureData with the current rotation,
 * while texture frames reach onFrameAvailable and are forwarded to RenderThread. The expected
 * order is constructor, init, setHandle, setFormat, start, then stop and uninit; changeDevice is
 * uninit followed by init. Display rotation is static and shared by every instance.
 */
package com.daltadex.wseclient;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;

import com.daltadex.wseclient.grafika.RenderThread;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as the camera's raw preview callback, its error callback and the SurfaceTexture frame
 * listener; the annotation only covers newer API calls, while init still checks SDK_INT at run
 * time.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WseCameraCapture implements Camera.PreviewCallback, Camera.ErrorCallback, SurfaceTexture.OnFrameAvailableListener {
    static final String TAG = "WseCameraCapture";
    /**
     * Each constructor overwrites this, so it refers to the most recently created capture object.
     */
    static WseCameraCapture mStaticThis = null;
    /**
     * Set after a successful open in init and cleared after release in uninit; init logs it when
     * an open fails.
     */
    public static boolean mbOccupiedByMe = false;
    Camera mCamera;

    int mCameraId;
    /**
     * These four hold the values the camera actually accepted, read back in setFormatInternal and
     * zeroed by uninit; they size the preview buffers and travel with every raw frame.
     */
    int mVideoType;
    int mWidth;
    int mHeight;
    int mFrameRate;

    /**
     * Holds CameraInfo.facing, which uses 0 for back and 1 for front, the same values as the two
     * constants below.
     */
    int mCameraFacing;
    /**
     * Mounting angle of the sensor in degrees, from CameraInfo or assumed to be 90 on old
     * platforms.
     */
    int mCameraOrientation;
    /**
     * Display rotation in degrees (0, 90, 180 or 270), used by every rotation calculation.
     */
    static int mDisplayRotation = 0;
    /**
     * Remembered so setFormatInternal can apply it again after parameters are replaced.
     */
    boolean mbStabilization = false;
    /**
     * When false, start registers no raw preview callback, so frames arrive only through the
     * texture path.
     */
    boolean mEnableDataCallback;
    /**
     * Native handle passed back to native code and RenderThread; stays 0 until setHandle is
     * called.
     */
    long mNativeCameraHandle;

    /**
     * True means recycled buffers through addCallbackBuffer and setPreviewCallbackWithBuffer;
     * false means setPreviewCallback, where the camera supplies the array for each frame.
     */
    boolean mUseExternalBuffer;
    /**
     * Three queued buffers let the camera fill one while another is being handed to native code.
     */
    public static final int PREVIEWBUFFERNUM = 3;
    ByteBuffer[] mPreviewBuffer = null;
    /**
     * Capacity of each buffer currently held; buffers are reallocated only when a larger size is
     * needed.
     */
    int mPreviewBufferSize = 0;
    /**
     * True only between a successful startPreview and stop; it makes start and stop return early
     * when repeated and gates raw frame delivery.
     */
    boolean mCameraPreview;
    /**
     * stop holds this while stopping preview and removing callbacks; onPreviewFrame only tries it,
     * so a frame that arrives during stop is dropped instead of waiting.
     */
    private final ReentrantLock mPreviewLock = new ReentrantLock();


    /**
     * Texture name from RenderThread; -1 before init and 0 on platforms below
     * ICE_CREAM_SANDWICH_MR1.
     */
    int mTextureId;
    SurfaceTexture mSurfaceTexture = null;
    final static int iCAMERA_FACING_BACK = 0;
    final static int iCAMERA_FACING_FRONT = 1;

    /**
     * Time of the first raw and texture frame since start, truncated to int; zero means no frame
     * yet, so only the first one is logged.
     */
    private int debugFirstRaw = 0;
    private int debugFirstTexture =0;

    /**
     * Receives each raw frame together with its size, format and rotation in degrees.
     */
    private static native void updateCaptureData(long cameraHandle, byte[] data, int width, int height, int videoType, int rotation);
    private static native void notifyCameraDie(long cameraHandle);
    private static native void notifyCameraErrorEvicted(long cameraHandle);

    /**
     * Converts a Surface.ROTATION_* constant to degrees; an unknown value only logs a warning and
     * keeps the previous angle, because the local starts from the current value, and a change is
     * logged only when the angle differs.
     */
    public static void setDisplayRotation(int dspRot)
    {
        int dspRotDegree = mDisplayRotation;
        switch (dspRot)
        {
        case Surface.ROTATION_0: dspRotDegree = 0;break;
        case Surface.ROTATION_90: dspRotDegree= 90;break;
        case Surface.ROTATION_180:dspRotDegree = 180;break;
        case Surface.ROTATION_270: dspRotDegree = 270;break;
        default:
        WseLog.w(TAG, "display rotation param is invalid,"+ dspRot); 
        }        
        
        if (mDisplayRotation != dspRotDegree )
        {
            mDisplayRotation = dspRotDegree;
            WseLog.i(TAG, "display rotation is " + mDisplayRotation);
        }
    }

    /**
     * 根据Surface的状态，计算视频的正确方向
     * @return 正确的视频方向值（角度）
     */
    public int getVideoOrientation() {
        // Camera.CameraInfo.orientation--从单元方向顶部到设备自然方向顶部方向的角度
    	int VideoRot = 0;
    	
		// For the front camera the angles add, e.g. display 90 and sensor 270 give (90 + 270 +
		// 360) % 360 = 0.
		if (mCameraFacing==iCAMERA_FACING_FRONT) {
			VideoRot = (mDisplayRotation + mCameraOrientation + 360) % 360;
		}else{
			// For the back camera the display angle is subtracted and 360 added to keep the result
			// non-negative, e.g. sensor 90 and display 270 give (90 - 270 + 360) % 360 = 180.
			VideoRot = (mCameraOrientation - mDisplayRotation + 360) % 360;
		} 
		
    	return VideoRot;
    }

    /**
     * Gives the same result as getVideoOrientation for the back camera, but negates the front
     * camera angle, e.g. sensor 270 and display 0 give 270 here reduced to (360 - 270) % 360 = 90,
     * where getVideoOrientation gives 270.
     */
    private int getVideoOrientation2() {
        // Camera.CameraInfo.orientation--从单元方向顶部到设备自然方向顶部方向的角度
        int VideoRot = 0;

        if (mCameraFacing==iCAMERA_FACING_FRONT) {

            // 前置摄像头都需要进行镜像反转，否则看到的视频是反的

            VideoRot = (mCameraOrientation + mDisplayRotation) % 360;
            VideoRot = (360 - VideoRot) % 360;                      // compensate the mirror
        }else{
            VideoRot = (mCameraOrientation - mDisplayRotation + 360) % 360;
        }

        return VideoRot;
    }

    /**
     * Opens nothing; the buffer array is created with empty slots that start fills, and this
     * instance becomes mStaticThis.
     */
    public WseCameraCapture(int deviceID) {

        mCamera = null;
        mCameraId = deviceID;
        mVideoType = 0;
        mWidth = 0;
        mHeight = 0;
        mFrameRate = 0;
        mCameraFacing = iCAMERA_FACING_BACK;
        mCameraOrientation = 0;
        mNativeCameraHandle = 0;
        mUseExternalBuffer = true;
        mPreviewBuffer = new ByteBuffer[PREVIEWBUFFERNUM];
        mCameraPreview = false;
        mSurfaceTexture = null;
        mTextureId = -1;
        mEnableDataCallback = true;
        WseCameraCapture.mStaticThis = this;
    }

    /**
     * Returns true at once if a camera is already open. An open failure is logged and returns
     * false; below HONEYCOMB it throws UnsupportedOperationException after the open.
     */
    public boolean init() {
        WseLog.i(TAG, "init ++");
        if (mCamera != null)
            return true;
        int sdkInt = Build.VERSION.SDK_INT;
        WseLog.i(TAG, "init, sdkInt = " + sdkInt);
        try {
	        // Below GINGERBREAD only the default camera can be opened, so any other id leaves
	        // mCamera null and init returns false.
	        if (sdkInt >= Build.VERSION_CODES.GINGERBREAD) {
	            mCamera = Camera.open(mCameraId);
	        } else if (mCameraId == 0) {
	            mCamera = Camera.open();
	        }
        } catch (Exception e)
        {
            WseLog.w(TAG, "init, open Camera fail, deviceID = " + mCameraId +", exception = " + e.toString());
            WseLog.e(TAG, "init, my occupy? " + mbOccupiedByMe);
            WseEngine.printAllProcess();
            return false;
        }
        
        WseLog.i(TAG, "init, deviceID = " + mCameraId + ", Camera = "+mCamera);
        if (null == mCamera) {
            return false;
        }
        mbOccupiedByMe = true;
                
        // Without CameraInfo the code assumes a back camera mounted at 90 degrees.
        if (sdkInt >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            mCameraFacing = cameraInfo.facing;
            mCameraOrientation = cameraInfo.orientation;
        } else {
            mCameraFacing = iCAMERA_FACING_BACK;
            mCameraOrientation = 90;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            try
            {
                // Only on ICE_CREAM_SANDWICH_MR1 and later does the texture come from RenderThread
                // with a frame listener; below that the texture name is 0 with no listener, so
                // only the raw data path delivers frames.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                {
                    mTextureId = RenderThread.renderThreadGetTextureId();
                    if (mSurfaceTexture == null)
                    {
                        mSurfaceTexture = new SurfaceTexture(mTextureId);
                    }
                    mSurfaceTexture.setOnFrameAvailableListener(this);
                }
                else
                {
                    mTextureId = 0;
                    if (mSurfaceTexture == null)
                    {
                        mSurfaceTexture = new SurfaceTexture(mTextureId);
                    }
                }
                
                WseLog.i(TAG, "init, setPreviewTexture, textureId = " + Integer.toString(mTextureId));
                // A failure here is logged and init still returns true.
                mCamera.setPreviewTexture(mSurfaceTexture);
            }
            catch(Exception e)
            {
                WseLog.w(TAG, "init, setPreviewTexture with exception = " + e);
            }

            // Buffered callbacks are the default; the listed models fall back to camera-allocated
            // arrays.
            mUseExternalBuffer = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                if (Build.BRAND.equalsIgnoreCase("samsung") &&
                        (Build.MODEL.equalsIgnoreCase("GT-P7500") || Build.MODEL.equalsIgnoreCase("GT-P7510")))
                {
                    WseLog.i(TAG, "[NOT ALLOC PREVIEW BUFFER]Samsung GT-P7500 or GT-P7510");
                    mUseExternalBuffer = false;
                }
                if(Build.BRAND.equalsIgnoreCase("FUJITSU") && Build.MODEL.equalsIgnoreCase("FAR7")){
                    WseLog.i(TAG, "[NOT ALLOC PREVIEW BUFFER]Fujitsu FAR7");
                    mUseExternalBuffer = false;
                }
            }

            // Routes camera eviction and media server death to native code through onError.
            mCamera.setErrorCallback(this);

            // Resumes StatusController's periodic work, which uninit pauses again.
            StatusController.instance().pausePeriod(false);


            WseLog.i(TAG, "init --");
            return true;

        }
        else
        {
            throw new UnsupportedOperationException("API level too low for surface texture");
        }
    }

    /**
     * Stops preview, clears the negotiated format and buffers so the next start reallocates,
     * detaches and releases the texture, then releases the camera. StatusController is stopped and
     * paused even when no camera was open.
     */
    public void uninit() {
        WseLog.i(TAG, "uninit ++, deviceID = " + mCameraId + ", Camera = "+mCamera);
        if (null != mCamera) {
            stop();

            mVideoType = 0;
            mWidth = 0;
            mHeight = 0;
            mFrameRate = 0;
            mPreviewBufferSize = 0;
            // Together with the size reset above, dropping the buffers makes the next start
            // allocate new ones.
            for (int i = 0; i < mPreviewBuffer.length; i++)
                mPreviewBuffer[i] = null;
            
            if (mSurfaceTexture != null)
            {
                try
                {
                    WseLog.i(TAG, "uninit, clear preview texture");
                    // Detaches the texture from the camera before the SurfaceTexture itself is
                    // released below.
                    mCamera.setPreviewTexture(null);
                }
                catch(Exception e)
                {
                    WseLog.w(TAG, "uninit, setPreviewTexture null with exception = " + e);
                }
    
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                {
                    WseLog.i(TAG, "uninit, clear texture callback");
                    mSurfaceTexture.setOnFrameAvailableListener(null);
                }
                
                WseLog.i(TAG, "uninit, release surface texture");
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            
            try
            {
                WseLog.i(TAG, "uninit, release Camera.");
                mCamera.release();
                WseLog.i(TAG, "uninit, release Camera over.");
            }
            catch(Exception e)
            {
                WseLog.w(TAG, "uninit, release Camera with exception = " + e);
            }
            
            
            
            // Clears the handle that setHandle gave to RenderThread.
            RenderThread.renderThreadSetCameraCaptureHandle(0);
            
            mCamera = null;
            mbOccupiedByMe = false;
            WseEngine.printCareProcess();
        }
        WseLog.d(TAG, "uninit, eXtra work");

        StatusController.instance().stopAllPeriod();
        StatusController.instance().pausePeriod(true);

        WseLog.i(TAG, "uninit --");
    }

    /**
     * Arrival time goes to StatusController before the RenderThread check, so arrivals are tracked
     * even for frames that are dropped. The rotation is set again on every frame, so a display
     * rotation change takes effect with the next frame.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        if (debugFirstTexture == 0) {
            debugFirstTexture = (int) System.currentTimeMillis();
            WseLog.i(TAG, "1st preview texture");
        }
        StatusController.instance().updateLastMoment(StatusController.KEY_LAST_MOMENT__PREVIEW_ARRIVE, System.currentTimeMillis());

        if (!RenderThread.renderThreadIsRunning())
        {
            WseLog.e(TAG, "RenderThread is not running");

            return;
        }
        RenderThread.renderThreadSetRotation(getVideoOrientation());

        if (surfaceTexture != null)
        {
            RenderThread.renderThreadTextureFrameAvailable(surfaceTexture, mTextureId);
        }
    }

    /**
     * Does a full teardown and reopen; format, buffers and preview state are not restored, so
     * setFormat and start must be called again, while a remembered stabilization setting is
     * applied by the next setFormat.
     */
    public boolean changeDevice(int deviceID) {
        boolean bret = false;

        WseLog.i(TAG, "changeDevice begin, deviceID = " + deviceID);
        
        uninit();

        mCameraId = deviceID;
        bret = init();

        WseLog.i(TAG, "changeDevice end, result = " + bret);

        return bret;
    }

    /**
     * Stores the native handle and hands the same value to RenderThread.
     */
    public void setHandle(long cameraHandle) {
        mNativeCameraHandle = cameraHandle;
        RenderThread.renderThreadSetCameraCaptureHandle(mNativeCameraHandle);
    }

    /**
     * Refused below ICE_CREAM_SANDWICH_MR1 and while previewing. The flag is stored before the
     * camera check, so with no camera open it returns true and setFormatInternal applies it later;
     * false also means the device lacks stabilization or rejected the parameters.
     */
    public boolean setStabilization(boolean bStabilization) {
    	int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	WseLog.w(TAG, "setStabilization failed for sdk level is " + sdkInt);
            return false;
        }
        
        if (mCameraPreview) {
        	WseLog.w(TAG, "setStabliization failed: for camera is in preview");
            return false;
        }
        
        mbStabilization = bStabilization;
        if (null == mCamera) {
            return true;
        }

        Camera.Parameters params = null;
        try {
            params = mCamera.getParameters();
        } catch (Exception exe) {
            WseLog.w(TAG, "setStabilization: Get camera parameters failed");
            return false;
        }
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(mbStabilization);
            try {
                mCamera.setParameters(params);
            } catch (Exception e) {
            	WseLog.w(TAG, "setStabilization:  setParameters faild, exception = " + e.toString());
                return false;
            }
        } else {
        	WseLog.w(TAG, "setStabilization: this device do not support video stabilization");
            return false;
        }
        WseLog.i(TAG, "setStabilization: " + mbStabilization);
        return true;
    }

    public void enableDataCallback(boolean bEnable) {
        // Read only by start, so a change takes effect at the next start.
        mEnableDataCallback = bEnable;
    }

    public void enableCVO(boolean bEnableCVO) {
        WseLog.i(TAG, "enableCVO " + bEnableCVO);
        RenderThread.renderThreadEnableCVO(bEnableCVO);
    }
    
    /**
     * Mirroring is turned on only for a front camera; any other request turns it off.
     * mCameraFacing comes from init, so this should follow init.
     */
    public void enableSelfPreviewHorizontalMirror(boolean bSelfPreviewHorizontalMirror)
    {
        WseLog.i(TAG, "enableSelfPreviewHorizontalMirror" + bSelfPreviewHorizontalMirror);
        if ( bSelfPreviewHorizontalMirror && mCameraFacing == iCAMERA_FACING_FRONT ) {
            RenderThread.renderThreadEnableHorizontalMirror(true);
        }else{
            WseLog.i(TAG, "only front camera can enableSelfPreviewHorizontalMirror");
            RenderThread.renderThreadEnableHorizontalMirror(false);
        }

    }

    /**
     * A running preview is stopped around the parameter change and restarted, and the restart
     * reallocates buffers if the new size needs more room.
     */
    public void setFormat(int videoType, int width, int height, int frameRate) {	
        boolean bLive = mCameraPreview;
        if (bLive)
            stop();

        setFormatInternal(videoType, width, height, frameRate);
        if (bLive) {
            start();
        }
    }
        
    /**
     * Each parameter is set through a setRobust* helper that catches its own exception, so one
     * rejected value does not block the others. The accepted values are then read back into the
     * fields. With no camera open only the stabilization step runs.
     */
    private void setFormatInternal(int videoType, int width, int height, int frameRate){

        if (null != mCamera) {

            WseLog.i(TAG, "setFormat begin, width = " + width + ", height = " + height + ", videoType = " + videoType + ", frameRate = " + frameRate);
            
            Camera.Parameters camParams = null;          
            try {
                camParams = mCamera.getParameters();
            } catch (Exception e) {
            	WseLog.w(TAG, "setFormat, getParameters exception"+ e.toString());
                camParams = null;
            }

            if (camParams == null) {
            	WseLog.w(TAG, "setFormat, getParameters return NULL");
                
            } else {
            	setRobustColorFormat(videoType, camParams);
            	setRobustSize(width, height, camParams);            	
            	setRobustFPS(frameRate, camParams);
                
            	// Continuous video focus is chosen only when the camera lists it.
            	List<String> strs = camParams.getSupportedFocusModes();
                if (strs != null) {
                    if (strs.indexOf("continuous-video") >= 0) {
                    	camParams.setFocusMode("continuous-video");
                    }
                }

                try {
                    mCamera.setParameters(camParams);
                }  catch (Exception e) {
                    WseLog.w(TAG, "setFormat with exception = " + e);
                    // After a rejected setParameters the current parameters are read again, so the
                    // fields below reflect the camera's real state.
                    camParams = mCamera.getParameters();                    
                }

                try {
                    mVideoType = camParams.getPreviewFormat();
                    android.hardware.Camera.Size size = camParams.getPreviewSize();
                    mWidth = size.width;
                    mHeight = size.height;
                    mFrameRate = camParams.getPreviewFrameRate();
                    int[] fps_range = new int[2];
                    camParams.getPreviewFpsRange(fps_range);
                } catch (Exception e) {
                    WseLog.w(TAG, "setFormat, catch exception: " + e);
                }
                WseLog.i(TAG, "setFormat end,  mWidth = " + mWidth + ", mHeight = " + mHeight + ", mVideoType = " + mVideoType + ", mFrameRate = " + mFrameRate );
                
                // RenderThread is told the new source size so it can follow the frame dimensions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        RenderThread.renderThreadSourceChanged(mWidth,  mHeight);
                }        
            }
            
        } 

        // Runs after the new parameters are in place; it succeeds here because setFormat has
        // stopped any running preview.
        if (mbStabilization) {
            setStabilization(mbStabilization);
        }
    }
    
    public int[] getFormat() {
    	WseLog.i(TAG, "getFormat width = " + mWidth + ", height = " + mHeight + ", VideoType = " + mVideoType + ", FrameRate = " + mFrameRate );
        return new int[]{mVideoType, mWidth, mHeight, mFrameRate};
    }

    public Object getCamera() {
        return mCamera;
    }

    /**
     * Returns true if preview is already running and false with no camera. For buffered callbacks
     * the size is the frame size plus one, e.g. 640x480 NV21 gives 460800 + 1 = 460801 bytes per
     * buffer.
     */
    public boolean start() {

        WseLog.i(TAG, "start, begin status = " + mCameraPreview + ", data callback = " + mEnableDataCallback);
        debugFirstTexture = 0;
        debugFirstRaw = 0;
        do {
            if (mCameraPreview || null == mCamera)
                break;

            if (mEnableDataCallback) {

                if (mUseExternalBuffer) {
                    WseLog.i(TAG, "start, mPreviewBuffer=" + mPreviewBuffer + ", mWidth=" + mWidth + ", mHeight=" + mHeight);
                    int previewBufferSize = getPreviewBufferSize(mWidth, mHeight, mVideoType) + 
                            1;
                    // Buffers only grow, so switching to a smaller format reuses the larger ones.
                    if (previewBufferSize > mPreviewBufferSize) {
                        WseLog.i(TAG, "start, reallocate buffer, size=" + previewBufferSize);
                        mPreviewBufferSize = previewBufferSize;
                        for (int i = 0; i < mPreviewBuffer.length; i++) {
                            mPreviewBuffer[i] = null;
                            try{
                                // If allocation fails part way, mPreviewBufferSize is cleared, so
                                // the next start reallocates every buffer.
                                mPreviewBuffer[i] = ByteBuffer.allocate(previewBufferSize);
                            }catch(OutOfMemoryError e){
                                WseLog.w(TAG, "allocate picture buffer for "+mWidth+"x"+mHeight+" fail");
                                mPreviewBufferSize = 0;
                                return false;
                            }
                        }
                    }
                    
                    // Every allocated buffer is queued; empty slots are skipped.
                    for (int i = 0; i < mPreviewBuffer.length; i++) {
                        if (mPreviewBuffer[i] != null)
                            mCamera.addCallbackBuffer(mPreviewBuffer[i].array());
                    }

                    mCamera.setPreviewCallbackWithBuffer(this);
                } else {
                    mCamera.setPreviewCallback(this);
                }
            }           
            
            
            try{
                WseLog.i(TAG, "start, startPreview begin");
                // On failure mCameraPreview stays false and start returns false.
                mCamera.startPreview();
            } catch (Exception e) {
                mCameraPreview = false;
                WseLog.w(TAG, "start, startPreview with exception = " + e);
                break;
            }
            
            mCameraPreview = true;
        } while (false);

        WseLog.i(TAG, "start, end status = " + mCameraPreview);

        return mCameraPreview;
    }

    /**
     * Returns at once when preview is not running.
     */
    public void stop() {

        WseLog.i(TAG, "stop, begin status = " + mCameraPreview);
        if (!mCameraPreview)
            return;
        
        do{
            if (null != mCamera){    
                this.mPreviewLock.lock(); // stop preview should not is callback
                try{
                    WseLog.i(TAG, "stop, stopPreview begin");
                    mCamera.stopPreview();
                }catch(Exception e)
                {
                    WseLog.w(TAG, "stop, stopPreview with exception = " + e);
                }
                
                // Removes the callback the same way start registered it.
                if (mUseExternalBuffer) {
                    try{
                        mCamera.setPreviewCallbackWithBuffer(null);
                    }catch(Exception e)
                    {
                        WseLog.w(TAG, "stop, setPreviewCallbackWithBuffer with exception = " + e);
                    }
                    
                } else {
                    mCamera.setPreviewCallback(null);
                }    
                this.debugFirstTexture = 0;
                this.debugFirstRaw = 0;
                mCameraPreview = false;            
                this.mPreviewLock.unlock();            
            }
        }while (false);
        
        WseLog.i(TAG, "stop, end status = " + mCameraPreview);
    }

    /**
     * Runs on the camera callback thread. Frames are dropped when stop holds the lock, when
     * preview is not marked running, or when data or camera is null.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (debugFirstRaw == 0) {
            debugFirstRaw = (int) System.currentTimeMillis();
            WseLog.i(TAG, "1st preview raw data");
        }

        
        if (mPreviewLock.tryLock()) {
            try {
                do{
                    if (!mCameraPreview || null == data || null == camera){    
                        break;
                    }
                
                    // 收集数据
                    int rotation = getVideoOrientation();
                    // Width, height and format come from the last setFormat, so the frame is
                    // described by the negotiated format, with rotation computed fresh for each
                    // frame.
                    updateCaptureData(mNativeCameraHandle, data, mWidth, mHeight, mVideoType, rotation);
                    
                    // 加回缓冲，防止用完了
                    if (mUseExternalBuffer) {
                        // Returning the array to the camera's queue keeps the three buffers in
                        // circulation; without it the camera would run out after three frames.
                        mCamera.addCallbackBuffer(data);
                    }
                }while (false);
            } catch (Exception e) {
                WseLog.w(TAG, "onPreviewFrame, exception = " + e);
            }
            
            this.mPreviewLock.unlock();
        }
        
    }
    
    /**
     * An unsupported format only logs a warning and leaves the earlier value in param.
     */
    private void setRobustColorFormat(int cf, Camera.Parameters param) {
        try {
            param.setPreviewFormat(cf);
        } catch (Exception e) {            
        	WseLog.w(TAG, "setPreviewFormat exception");
        }

    }

    private void setRobustSize(int width, int height, Camera.Parameters param) {
        try {
            param.setPreviewSize(width, height);
        } catch (Exception e) {
        	WseLog.w(TAG, "setRobustSize exception");
        }
    }
    
    /**
     * Fixed frame rates count as close when they differ from the target by less than this, i.e. by
     * at most 2 fps.
     */
    private static final int TOLERABLE_FPS_OFFSET = 3;
    
    /**
     * Scores a range given in fps times 1000: 3 for a fixed rate close to the target, 2 for a
     * range containing it, 1 for a range entirely above it, else 0. Target 15: [15000,15000]
     * scores 3, [7000,30000] 2, [20000,30000] 1, [5000,10000] 0; division truncates, so 14999
     * counts as 14.
     */
    private int decideCandidateFpsPriority(int[] fps, int desiredFps) {
        int fpsPriorityOffset = 0;        
        if (fps[0] == fps[1]) {
        	if (Math.abs(fps[0] / 1000 - desiredFps) < TOLERABLE_FPS_OFFSET)
        		fpsPriorityOffset = 3;
        } else {
            int lowFps = fps[0] / 1000;
            int highFps = fps[1] / 1000;
            if (lowFps <= desiredFps && highFps >= desiredFps) {
            	fpsPriorityOffset = 2;
            } else if (highFps >= desiredFps) {
            	fpsPriorityOffset = 1;
            }
        }
        
        return fpsPriorityOffset;
    }
    
    /**
     * When the white list says ranges are not handled well and supplies one, that is tried first.
     * Otherwise the highest scoring range wins, later entries winning ties, except that on a
     * device not handling ranges well the last range containing the target is used instead. For
     * target 15 with [15000,15000] and [7000,30000] on such a device, [7000,30000] is chosen.
     */
    private void setRobustFPS(int FPS, Camera.Parameters param) {

        List<int[]> fpsList = null;

	     
        try {
        	fpsList = param.getSupportedPreviewFpsRange();        	
        } catch (Exception e) {
        	WseLog.w(TAG, "setRobustFPS, getSupportedPreviewFpsRange exception "+ e.toString() );
            return;
        }
        
        boolean canSuppotRangeFpsWell = true; 
        
        int[] whiteListFps = new int[]{0,0};       
        canSuppotRangeFpsWell = WseAndroidCameraWhiteList.isPreviewFPSRangeSupportedWell(
					        					Build.MODEL,
					        					Build.VERSION.SDK_INT,
					        					whiteListFps );
        
        if(!canSuppotRangeFpsWell){
	        // A white list entry is used only when both bounds are nonzero; if setting it throws,
	        // the normal scan below runs.
	        if(whiteListFps[0] != 0 && whiteListFps[1] != 0 ) {
				try {
					WseLog.i(TAG, "setRobustFps whiteList= "+ whiteListFps[0] + "-" + whiteListFps[1]);
					param.setPreviewFpsRange(whiteListFps[0], whiteListFps[0]);
					return;
		        } catch (Exception e) {
		        	WseLog.w(TAG, "setRobustFPS from  whiteList, setPreviewFrameRate exception"+ e.toString() );
		        }
	        }
        }    	     
        
        
        int priority = -1;//0~3. 0:视频流帧率上下限都不包含预期值; 3:视频流帧率范围仅有一个值，并且该值与预期值非常接近
        
        int[] targetFps = null;//优选的
        int[] spareFps = null;//次选的
 

        for (int[] fps : fpsList) {
        	
        	WseLog.i(TAG,"setRobustFPS " + fps[0]+"fps  " + fps[1]+"");
        	
            int currentPriority = decideCandidateFpsPriority(fps, FPS);//决定候选fps的优先级
            if (currentPriority >= priority) {
                priority = currentPriority;
                targetFps = fps;
            }
            
            if (!canSuppotRangeFpsWell && currentPriority == 2){
            	spareFps = fps;
            }
        }

        try {
	        if(!canSuppotRangeFpsWell && spareFps != null){
	            WseLog.i(TAG, "setRobustFps = "+ spareFps[0] + "-" + spareFps[1]);	            
	            param.setPreviewFpsRange(spareFps[0], spareFps[1]);
	        }else{            
	            WseLog.i(TAG, "setRobustFps = "+ targetFps[0] + "-" + targetFps[1]);            
	            param.setPreviewFpsRange(targetFps[0], targetFps[1]);
	        }

        } catch (Exception e) {
        	WseLog.w(TAG, "setRobustFPS, setPreviewFrameRate exception"+ e.toString() );
        }
    }
    
    /**
     * Returns the byte size of one preview frame, or 0 for formats other than NV21 and YV12. NV21
     * uses 12 bits per pixel, so 640x480 gives 460800 bytes.
     */
    public static int getPreviewBufferSize(int width, int height, int cf) {
        int result = 0;
        switch (cf) {
        case ImageFormat.NV21:
            float bytesPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0f;
            result = (int) (width * height * bytesPerPixel);
            break;
        case ImageFormat.YV12:
            // YV12 rows are padded to a multiple of 16 and each chroma plane uses half that stride
            // rounded up to 16 again; 176x144 gives 176 * 144 = 25344 for Y, a 96 byte chroma
            // stride, 96 * 72 = 6912 per chroma plane and 39168 in total.
            int y_size = ((int) Math.ceil(width / 16.0)) * 16 * height;
            int c_width = ((int) Math.ceil((((int) Math.ceil(width / 16.0)) * 16) / 2 / 16.0)) * 16;
            int c_size = c_width * height / 2;
            result = y_size + 2 * c_size;
            break;
        default:
            break;
        }
        return result;
    }
    
    /**
     * Writes the same YV12 strides as getPreviewBufferSize into element 0 of each array, e.g.
     * width 100 gives a Y stride of 112 and a chroma stride of 64.
     */
    public static void getYV12Stride(int iWidth, int[] pyStride, int[] puvStride) {
        pyStride[0] = ((int) Math.ceil(iWidth / 16.0)) * 16;
        puvStride[0] = ((int) Math.ceil((pyStride[0] / 2) / 16.0)) * 16;
    }
    
    /**
     * Eviction, where another client takes the camera, and media server death are forwarded to
     * native code with the handle; other error codes are only logged.
     */
    @Override
    public void onError(int e, Camera camera) {
    	

		switch (e) {
		case Camera.CAMERA_ERROR_EVICTED:
			WseLog.w(TAG, "Bad Luck! camera is evicted");
			notifyCameraErrorEvicted(mNativeCameraHandle);
			break;

		case Camera.CAMERA_ERROR_SERVER_DIED:
			WseLog.w(TAG, "World end! media server died");
			notifyCameraDie(mNativeCameraHandle);
			break;
		default:
			WseLog.i(TAG, "onError " + e);
			break;

		}
	}
    
}
