/*
 * Reports the capture capabilities of one camera through the legacy android.hardware.Camera API:
 * preview formats, fps ranges, preview sizes, facing and orientation. openCamera must be called
 * first. It opens the device, records its index and caches its Parameters, which the getSupported*
 * methods then read. closeCamera releases the device and clears that state. When feedMeBack has
 * supplied per-camera lists, the three getSupported* methods return the entry for the current
 * index instead of asking the hardware. Otherwise each one falls back, step by step, to the
 * current preview setting and then to a fixed default whenever a query throws or returns null.
 */
package com.daltadex.wseclient;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class WseCameraInfoCollector extends WseCameraInfoCollectorBase {	
    
	/**
	 * Open device handle. It is non-null only between a hardware open in openCamera and the next
	 * closeCamera.
	 */
	Camera mCamera;
	/**
	 * Parameters cached by openCamera. While this is null, every getSupported* method without a
	 * fed list returns null.
	 */
	Camera.Parameters mParam;
	/**
	 * Index used by getFacing, getOrientation and the fed-list lookups. closeCamera resets it to
	 * 0.
	 */
	int mCamIndex;
	int mNumOfCameras;
	/**
	 * SDK level read once at construction. It gates the API 9 calls such as per-index open and
	 * getSupportedPreviewFpsRange.
	 */
	int sdkInt;
	/**
	 * Fallback lists that the getters build and return. Each new call or closeCamera clears the
	 * previous list, so a caller still holding that list sees it emptied.
	 */
	List<int[]> tempFpsList;
	List<Integer> tempCFList;
	List<WseCameraSize> tempSizeList;
	
	/**
	 * Positions of the minimum and maximum inside each int[2] fps range.
	 */
	final int PREVIEW_FPS_MIN_INDEX = 0;
	final int PREVIEW_FPS_MAX_INDEX = 1;

    //per-camera parameters supplied through feedMeBack; when present they are used instead of querying the camera.
	protected static List<List<Integer>> mCameraParams_formats = null;
	protected static List<List<WseCameraSize>> mCameraParams_sizes = null;
	protected static List<List<int[]>> mCameraParams_framerateRanges = null;
	
	/**
	 * Stores the given references as they are, in static fields shared by every instance. Each
	 * outer list is indexed by camera index.
	 */
	public static void feedMeBack(List<List<Integer>> list_formats, List<List<WseCameraSize>> list_sizes, List<List<int[]>> list_framerateRanges) {			
		mCameraParams_formats = list_formats;
		mCameraParams_sizes = list_sizes;
		mCameraParams_framerateRanges = list_framerateRanges;
		
		WseLog.i(TAG, "feedMeBack, Oh yeah!");
	}
	
    static {
		// TAG is a single static field in the base class, so this value applies wherever that
		// field is read.
		TAG = "WseCameraInfoCollector";
	}

	public WseCameraInfoCollector(){
		mCamera = null;
		mParam = null;
		mCamIndex = 0;
		mNumOfCameras = 0;
		sdkInt = Build.VERSION.SDK_INT; 
		tempFpsList = null;
		tempCFList = null;
		tempSizeList = null;
	}

	@Override
	public boolean openCamera(int index) {
		// All three lists must be set to skip the hardware. If only some are set, the camera is
		// opened, but each getter whose list is set still returns the fed entry.
		if(null != mCameraParams_formats && null != mCameraParams_sizes && null != mCameraParams_framerateRanges) {
			WseLog.i(TAG, "WseCameraInfoCollector.openCamera EASY!");
			
			// No device is opened here, so mCamera and mParam stay as they were and the occupancy
			// flag is not touched.
			mCamIndex = index;
			
			return true;
		}
		
		// Below API 9 there is no camera count and no per-index open, only the default camera.
		if(sdkInt >= Build.VERSION_CODES.GINGERBREAD){	// API Level 9: Android V2.3
	        try {
	        	mNumOfCameras = Camera.getNumberOfCameras();
	        	mCamera = Camera.open(index);
	        }
	        catch (Exception e) {
	            WseLog.e(TAG, "openCamera fail, index = " + index + ", exception:" + e.toString());
	            // Logs whether this process already holds the camera, together with the process
	            // list, to help diagnose a device held elsewhere.
	            WseLog.e(TAG, "openCamera, my occupy? " + WseCameraCapture.mbOccupiedByMe);
	            WseEngine.printAllProcess();
	            return false;
	        }
	        
	        mCamIndex = index;
		} else {
			// One camera is assumed, so any index above 0 is rejected. Index 0 or a negative index
			// opens the default camera and leaves mCamIndex unchanged.
			mNumOfCameras = 1;
			if(index > 0){
				WseLog.e(TAG, "openCamera index invalid, index = " + index);
				return false;
			}
			
	        try {
	            mCamera = Camera.open();
	        }
	        catch (Exception e) {
	        	WseLog.e(TAG, "openCamera fail (default camera)");
	            return false;
	        }
		}
		
        // Camera.open() returns null when the device has no back-facing camera.
        if(null == mCamera) {
            WseLog.w(TAG, "openCamera fail, mCamera is NULL");
            return false;
        }
        
        WseLog.i(TAG, "openCamera success, index = " + mCamIndex + ", num = " + mNumOfCameras);
        // The flag is set before getParameters. If that call fails, closeCamera below clears the
        // flag and releases the device, so nothing stays held.
        WseCameraCapture.mbOccupiedByMe = true;
        
        try{
            mParam = mCamera.getParameters();
            return true;
        }
        catch (Exception e) {
            WseLog.w(TAG, "getParameters exception");
            closeCamera();
            return false;
        }
	}
	
	@Override
	public void closeCamera() {
	    
        WseLog.i(TAG, "closeCamera enter, index = " + mCamIndex + ", mCamera = " + mCamera);

		// Does nothing to the device when none was opened, but still resets the flag and the
		// cached state.
		if(null != mCamera){
			mCamera.release();
			mCamera = null;
		}
			
        WseCameraCapture.mbOccupiedByMe = false;
        WseEngine.printCareProcess();
		
		mParam = null;
		mCamIndex = 0;

        if(null != tempFpsList){
            tempFpsList.clear();
            tempFpsList = null;
        }
        
        if(null != tempCFList){
            tempCFList.clear();
            tempCFList = null;
        }

        if(null != tempSizeList){
            tempSizeList.clear();
            tempSizeList = null;
        }
        
        WseLog.i(TAG, "closeCamera exit");
	}
	
	@Override
	public int getNumOfCameras() {
		if(sdkInt >= Build.VERSION_CODES.GINGERBREAD){
			try {				
				// If this call throws, the previous count is kept (0 before any successful call).
				mNumOfCameras = Camera.getNumberOfCameras();
	        }
	        catch (Exception e) {
	            WseLog.e(TAG, "getNumOfCameras fail");
	        }
		} else {
			mNumOfCameras = 1;
		}
		WseLog.i(TAG, "getNumOfCameras(), num = " + mNumOfCameras);
		return mNumOfCameras;
	}
	
	@Override
	public List<Integer> getCameraList() {
		// Ids are simply 0 to n-1. For example, 2 cameras give [0, 1].
		int numberOfCameras = getNumOfCameras();
		
		List<Integer> idList = new ArrayList<Integer>();
		for(int i=0; i<numberOfCameras; i++){
		    idList.add(i);
		}
		
		return idList;
	}
		
	@Override
	public int getFacing() {
		// Stays 0 (CAMERA_FACING_BACK) below API 9 or when the lookup fails.
		int facing = 0;
		if(sdkInt >= Build.VERSION_CODES.GINGERBREAD){
	        try {
	            Camera.CameraInfo caminfo = new Camera.CameraInfo();
	            // Reads the static info for mCamIndex and needs no open device. After closeCamera
	            // this describes camera 0.
	            Camera.getCameraInfo(mCamIndex, caminfo);
	            facing = caminfo.facing;
	        }
	        catch (Exception e) {
	            WseLog.e(TAG, "getFacing fail, index = " + mCamIndex);
	        }
		}

		WseLog.i(TAG, "getFacing, sdkint = " + sdkInt+ ", facing = " + facing + ", index = " + mCamIndex);
		return facing;
	}

	
	@Override
	public int getOrientation() {
		// Stays 0 below API 9 or when the lookup fails.
		int orientation = 0;
		if(sdkInt >= Build.VERSION_CODES.GINGERBREAD){
	        try {
	            Camera.CameraInfo caminfo = new Camera.CameraInfo();
	            Camera.getCameraInfo(mCamIndex, caminfo);
	            orientation = caminfo.orientation;
	        }
	        catch (Exception e) {
	            WseLog.e(TAG, "getOrientation fail, index = " + mCamIndex);
	        }
		}
		
		WseLog.i(TAG, "getOrientation, sdkint = " + sdkInt + ", orientation = " + orientation + ", index = " + mCamIndex);
		return orientation;
	}
	
	@Override
	public List<Integer> getSupportedCaptureFormats() {		
		// A fed entry is returned as stored, without the YV12 whitelist filtering. An index past
		// the end of the list gives null.
		if(null != mCameraParams_formats){
            WseLog.i(TAG, "WseCameraInfoCollector.getSupportedCaptureFormats EASY!");
            if(mCamIndex >= mCameraParams_formats.size()){
                return null;
            }
            return mCameraParams_formats.get(mCamIndex);
		}		
		
		if(null == mParam){
		    WseLog.e(TAG, "getSupportedCaptureFormats with mParam = null.");
		    return null;
		}

		boolean excepTion = false;
		List<Integer> list_cf = null;
		
		try{
	        list_cf = mParam.getSupportedPreviewFormats();
		}
		catch (Exception e) {
		    WseLog.w(TAG, "getSupportedCaptureFormats, getSupportedPreviewFormats exception");
		    excepTion = true;
		}
		
		if(!excepTion) {
			if(null != list_cf){
                WseLog.i(TAG, "getSupportedPreviewFormats, will check preview format against write list");
                // Removes unsupported YV12 in place from the list the platform returned, before
                // that list is handed back.
                CheckCameraWhiteList(list_cf);
                WseLog.i(TAG, "getSupportedPreviewFormats OK, list size=" + list_cf.size());
                for(int i=0; i< list_cf.size(); i++){
                    WseLog.i(TAG, "getSupportedPreviewFormats, " + list_cf.get(i));
                }			    
			    return list_cf;
			} else {
			    WseLog.w(TAG, "getSupportedPreviewFormats fail, cf list is null");
			}
		}
		
		//fall back to the current preview format
		
		if(null != tempCFList){
		    tempCFList.clear();
		    tempCFList = null;
		}
		
		// Second step: a one-element list holding the current preview format.
		tempCFList = new ArrayList<Integer>();
		int default_cf = 0;
		excepTion = false;
		
		try{
	        default_cf = mParam.getPreviewFormat();
		}
		catch (Exception e) {
		    WseLog.w(TAG, "getSupportedCaptureFormats, getPreviewFormat exception");
		    excepTion = true;
		}
		
		if(excepTion){
			// NV21 is used when the current format cannot be read. If the current format is YV12
			// on a model that is not whitelisted, the filter below removes it and the returned
			// list is empty.
			tempCFList.add(ImageFormat.NV21);
		} else {
		    tempCFList.add(default_cf);
		    WseLog.i(TAG, "getPreviewFormat OK, default_cf=" + default_cf);
		}
		CheckCameraWhiteList(tempCFList);
		WseLog.i(TAG, "getSupportedCaptureFormats success, size = " + tempCFList.size());
		
		return tempCFList;
	}

	@Override
	public List<int[]> getSupportedCaptureFpsRanges() {
		if(null != mCameraParams_framerateRanges){
			WseLog.i(TAG, "WseCameraInfoCollector.getSupportedCaptureFpsRanges EASY!");
			// An index past the end of the fed list gives null.
			if(mCamIndex >= mCameraParams_framerateRanges.size()){
				return null;
			}
			return mCameraParams_framerateRanges.get(mCamIndex);
		}		
		
		if(null == mParam){
			WseLog.e(TAG, "get supported fps ranges fail, mParam is null.");
			return null;
		}
		
		boolean excepTion = false;
		// Ranges from this API are fps multiplied by 1000.
		if(sdkInt >= Build.VERSION_CODES.GINGERBREAD){
			List<int[]> list_fps = null;
			
			try{
				list_fps = mParam.getSupportedPreviewFpsRange();
			}
			catch(Exception e) {
				WseLog.w(TAG, "getSupportedCaptureFpsRanges, getSupportedCaptureFpsRanges exception");
			    excepTion = true;
			}
			
			if(!excepTion){
				if(null != list_fps){
                    WseLog.i(TAG, "getSupportedPreviewFpsRange OK, list size=" + list_fps.size());
                    for(int i=0; i<list_fps.size(); i++){
                        WseLog.i(TAG, "getSupportedPreviewFpsRange, " + list_fps.get(i)[0] + "~" + list_fps.get(i)[1]);
                    }			    
					return list_fps;
				} else {
				    WseLog.w(TAG, "getSupportedPreviewFpsRange, range list is null.");
				}
			}
		}
		
	    if(null != tempFpsList){
            tempFpsList.clear();
	    	tempFpsList = null;
	    }
	    
        List<Integer> fps_list = null;
        // Second step: one range built from the discrete frame rates, scaled by 1000 to match.
        tempFpsList = new ArrayList<int[]>();
        excepTion = false;
	    
		try{
            fps_list = mParam.getSupportedPreviewFrameRates();
		}
		catch(Exception e) {
			WseLog.w(TAG, "getSupportedCaptureFpsRanges, getSupportedPreviewFrameRates exception");
		    excepTion = true;
		}
		
		if(!excepTion){
	        if(null != fps_list){
                if(!fps_list.isEmpty()){
                    // Takes the minimum and maximum over the list. For example, rates [15, 30, 24]
                    // give the range {15000, 30000}.
                    int min_fps = fps_list.get(0), max_fps = fps_list.get(0);
                    for(int fps:fps_list){
                        if(max_fps < fps)
                            max_fps = fps;
                        if(min_fps > fps)
                            min_fps = fps;
                    }
                    
                    int range[] = new int[2];
                    range[PREVIEW_FPS_MIN_INDEX] = min_fps * 1000;
                    range[PREVIEW_FPS_MAX_INDEX] = max_fps * 1000;
                    WseLog.i(TAG, "getSupportedPreviewFrameRates OK, min_fps=" + min_fps + ",max_fps=" + max_fps);
                    tempFpsList.add(range);
                }
                // An empty rate list returns an empty list without trying getPreviewFrameRate.
                return tempFpsList;
	        } else {
	            WseLog.w(TAG, "getSupportedPreviewFrameRates, frame rate list is null.");
	        }
		}
		
        // Third step: a zero-width range at the current frame rate.
        int default_fps = 0;
        int range[] = new int[2];
        excepTion = false;

		try{
			default_fps = mParam.getPreviewFrameRate();
		}
		catch(Exception e) {
			WseLog.w(TAG, "getSupportedCaptureFpsRanges, getPreviewFrameRate exception");
		    excepTion = true;
		}

        if(excepTion){
            // 15 fps is used when the current rate cannot be read, giving {15000, 15000}.
            range[PREVIEW_FPS_MIN_INDEX] = 15 * 1000;
            range[PREVIEW_FPS_MAX_INDEX] = 15 * 1000;
            tempFpsList.add(range);
        } else {
            // For example, a current rate of 30 gives {30000, 30000}.
            range[PREVIEW_FPS_MIN_INDEX] = default_fps * 1000;
            range[PREVIEW_FPS_MAX_INDEX] = default_fps * 1000;
            tempFpsList.add(range);
            WseLog.i(TAG, "getPreviewFrameRate OK, default_fps=" + default_fps);
            return tempFpsList;
        }
	    
        WseLog.i(TAG, "getSupportedCaptureFpsRanges success, size = " + tempFpsList.size());
        return tempFpsList;
	}
	
	@Override
	public List<WseCameraSize> getSupportedCaptureSizes() {
		if(null != mCameraParams_sizes){
			WseLog.i(TAG, "WseCameraInfoCollector.getSupportedCaptureSizes EASY!");
			// An index past the end of the fed list gives null.
			if(mCamIndex >= mCameraParams_sizes.size()){
				return null;
			}
			return mCameraParams_sizes.get(mCamIndex);
		}
		
		if(null == mParam){
		    WseLog.e(TAG, "get supported capture size fail, mParam is null.");
		    return null;
		}
		
	    boolean excepTion = false;
	    List<WseCameraSize> size_list = null;
	    
        try{
        	// If this returns null, the loop throws a NullPointerException, which is caught, so
        	// control moves on to the getPreviewSize fallback.
        	List<Camera.Size> previewSizes = mParam.getSupportedPreviewSizes();
	    	
	    	// Sizes are copied into WseCameraSize so that callers do not depend on Camera.Size.
	    	size_list = new ArrayList<WseCameraSize>();
			for(Camera.Size size: previewSizes){
			    //convert to our own class
				size_list.add(new WseCameraSize(size.width, size.height));
			}
        }
        catch (Exception e) {
            WseLog.w(TAG, "getSupportedCaptureSizes, getSupportedPreviewSizes exception");
            excepTion = true;
        }

        if(!excepTion){
            if(null != size_list){
                WseLog.i(TAG, "getSupportedPreviewSizes OK, list size=" + size_list.size());
                for(int i=0; i< size_list.size(); i++){
                	if(null != size_list.get(i)){
	                	WseLog.i(TAG, "getSupportedPreviewSizes, " + size_list.get(i).width + "x" + size_list.get(i).height);
                	}
                }                           
                return size_list;
            } else {
                WseLog.w(TAG, "getSupportedPreviewSizes, size list is null.");
            }
        }
        
        if(null != tempSizeList){
            tempSizeList.clear();
            tempSizeList = null;
        }
        
        // Fallback: a one-element list holding the current preview size.
        tempSizeList = new ArrayList<WseCameraSize>();
        Camera.Size siz = null;
        excepTion = false;

        try {
            siz = mParam.getPreviewSize();
        }
        catch (Exception e) {
            WseLog.w(TAG, "getSupportedCaptureSizes, getPreviewSize exception");
            excepTion = true;
        }
        
        if(excepTion  || (null == siz)){
            // 640x480 is used when the current size cannot be read or is null.
            WseCameraSize default_size = new WseCameraSize(640, 480);
            tempSizeList.add(default_size);
        } else {
            WseLog.w(TAG, "getSupportedCaptureSizes, getPreviewSize OK, default size w=" + siz.width + ",h=" + siz.height);
            tempSizeList.add(new WseCameraSize(siz.width, siz.height));
        }

        WseLog.i(TAG, "getSupportedCaptureSizes success, size = " + tempSizeList.size());
        return tempSizeList;
	}
	
	
}
