/*
 * Reports the capabilities of one camera through the Camera2 CameraManager, which it gets from the
 * context held by WseCamera2Capture. openCamera must run first. It turns the numeric index into a
 * camera id, caches that camera's characteristics and stream configuration map, and sets the
 * static WseCamera2Capture.mbOccupiedByMe flag, which closeCamera clears. Facing, orientation and
 * fps ranges are read from the cached characteristics, and formats and sizes from the cached map.
 * Each of these falls back to a default or null when its source was never loaded, while the camera
 * count and id list need only the manager.
 */
package com.daltadex.wseclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * Collector which would collect related functions supported by Camera2 API
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class WseCamera2InfoCollector extends WseCameraInfoCollectorBase {
	
	/**
	 * Stays null when no context was available, so openCamera then fails and getNumOfCameras
	 * reports its default of 1.
	 */
	private CameraManager mCameraManager;
    private StreamConfigurationMap mMap;
    private CameraCharacteristics mCharacteristics;
    private String mCameraId;

    static {
        TAG = "WseCamera2InfoCollector";
    }
    
	public WseCamera2InfoCollector(){
		if(WseCamera2Capture.getmContext() != null){
			mCameraManager = (CameraManager) WseCamera2Capture.getmContext().getSystemService(Context.CAMERA_SERVICE);
		}else{
            WseLog.e(TAG, "get application context error");
		}
	}

    @Override
    public boolean openCamera(int cameraIndex) {
    	// The id is the index in decimal, so index 0 opens camera "0", which matches the numeric
    	// ids that getCameraList returns.
    	mCameraId = String.valueOf(cameraIndex);
        // check CameraManager
        try {
        	if(mCameraManager != null) {
                mCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
                // check StreamConfigurationMap
                try {
        			// When the map is null, the toString call throws and is caught below, so the
        			// open still goes on and the format and size queries work from whatever mMap
        			// already holds.
        			mMap = mCharacteristics.get(
    	                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    		        WseLog.i(TAG, "map " + mMap.toString());
                } catch (Exception ex2) {
                	// should not be so, continue to use it
            		WseLog.e(TAG, "get CameraCharacteristics exception = " + ex2.getMessage());
                }
                // check hardware level
    	        int level = mCharacteristics.get(
                        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                WseLog.i(TAG, "supported hardware level = " + level);
                // Reached only after the characteristics and the hardware level were read without
                // an exception.
                WseCamera2Capture.mbOccupiedByMe = true;
                return true;
        	}
        	else {
                WseLog.e(TAG, "cameraManager null");
                closeCamera();
                return false;
        	}
        } catch (Exception ex) {
    		// This catches an unknown id or an access error from getCameraCharacteristics, and
    		// also a null hardware level, which fails when it is unboxed into an int. closeCamera
    		// then clears the flag.
    		WseLog.e(TAG, "openCamera, my occupy? " + WseCamera2Capture.mbOccupiedByMe);
            WseLog.e(TAG, "getCameraCharacteristics ex= " + ex.getMessage());
            closeCamera();
            WseLog.e(TAG, "openCamera failed");
            WseEngine.printAllProcess();
            return false;
        }
    }

    @Override
    public void closeCamera() {
        WseLog.i(TAG, "closeCamera enter, cameraId = " + mCameraId);
        // No device or cached data is released here, so mCharacteristics and mMap keep their
        // values until the next successful open.
        WseCamera2Capture.mbOccupiedByMe = false;
        WseEngine.printCareProcess();
    }

    @Override
    public int getNumOfCameras() {
        // The result is 1 when the manager is missing or the id list throws.
        int rtn = 1;
        if (mCameraManager != null) {
            try {
                rtn = mCameraManager.getCameraIdList().length;
            } catch (CameraAccessException e) {
                WseLog.e(TAG, "getNumOfCameras ex= " + e.getMessage());
            }
        }
        WseLog.i(TAG, "getNumOfCameras(), num = " + rtn);
        return rtn;
    }

    @Override
    public List<Integer> getCameraList() {
    	List<Integer> tempIntList = new ArrayList<Integer>();
        // Holds only the ids that parsed as numbers, and is used just for the log line.
        StringBuffer s = new StringBuffer();
        if (mCameraManager != null) {
            try {
                String[] cameraIdList = mCameraManager.getCameraIdList();
                for(String id : cameraIdList){
                	// A non-numeric id, such as an external camera's, has no index that openCamera
                	// could look up, so it is skipped.
                	try {
                		tempIntList.add(Integer.parseInt(id));
                	} catch (NumberFormatException e) {
                		continue;
                	}
                	s.append(id).append(" ");
                }
            } catch (CameraAccessException e) {
                WseLog.e(TAG, "getCameraList ex= " + e.getMessage());
            }
        }
        WseLog.i(TAG, "getCameraList(), " + s);
        return tempIntList;
    }

    @Override
    public int getFacing() {
        Integer facing = 0;
        if (mCharacteristics != null) {
            facing = mCharacteristics.get(CameraCharacteristics.LENS_FACING);
        }
    	// Any facing other than front, such as back, maps to 0. For example, LENS_FACING_FRONT
    	// gives 1 and LENS_FACING_BACK gives 0.
    	facing = (facing==CameraCharacteristics.LENS_FACING_FRONT)?1:0;
        WseLog.i(TAG, "getFacing, facing = " + facing + " cameraId = " + mCameraId);
        return facing;
    }

    @Override
    public int getOrientation() {
        // The value is 0 when no camera was opened. Otherwise it is the sensor rotation in degrees
        // that Camera2 reports, one of 0, 90, 180 or 270.
        Integer orientation = 0;
        if (mCharacteristics != null) {
            orientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        WseLog.i(TAG, "getOrientation, orientation = " + orientation + " cameraId = " + mCameraId);
        return orientation;
    }

    @Override
    public List<Integer> getSupportedCaptureFormats() {
        // Null means no map was loaded, which is distinct from an empty list that means a map
        // listed no formats.
        List<Integer> rtn = null;
        if (mMap != null) {
            rtn = new ArrayList<Integer>();
            int[] formats = mMap.getOutputFormats();
            if (formats != null) {
                for (int f: formats) {
                    rtn.add(f);
                    WseLog.i(TAG, "getSupportedCaptureFormats, format = " + f + " cameraId = " + mCameraId);
                }
            }
            CheckCameraWhiteList(rtn);
        }
        return rtn;
    }

    @Override
    public List<int[]> getSupportedCaptureFpsRanges() {
        // The result is null without characteristics, and an empty list when the characteristics
        // carry no fps ranges.
        List<int[]> rtn = null;
        Range<Integer>[] fpsRange = null;
        if (mCharacteristics != null) {
        	rtn = new ArrayList<int[]>();
            fpsRange = mCharacteristics.get(
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fpsRange != null) {
                for (Range<Integer> fps : fpsRange) {
                    // Frames per second are scaled by 1000, so a Range of [15, 30] becomes {15000,
                    // 30000}.
                    int[] range = {fps.getLower() * 1000, fps.getUpper() * 1000};
                    rtn.add(range);
                    WseLog.i(TAG, "getSupportedCaptureFpsRanges, " + range[0] + "~" + range[1] + " cameraId = " + mCameraId);
                }
            }
        }
        return rtn;
    }

    @Override
    public List<WseCameraSize> getSupportedCaptureSizes() {
        List<WseCameraSize> rtn = null;
        if (mMap != null) {
            rtn = new ArrayList<WseCameraSize>();
            // Only sizes offered for SurfaceTexture output are listed; a 1920x1080 Size, for
            // example, becomes WseCameraSize(1920, 1080).
            Size[] sizes = mMap.getOutputSizes(SurfaceTexture.class);
            if (sizes != null) {
                for (Size s: sizes) {
                    WseLog.i(TAG, "getSupportedCaptureSizes, size=" + s.getWidth() + "x" + s.getHeight()
                    		+ " cameraId = " + mCameraId);
                    rtn.add(new WseCameraSize(s.getWidth(), s.getHeight()));
                }
            }
        }
        return rtn;
    }
}
