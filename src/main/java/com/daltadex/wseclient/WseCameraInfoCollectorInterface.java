package com.daltadex.wseclient;

import java.util.List;

/**
 * Capability queries for one camera at a time: open it, query it, then close it.
 */
public interface WseCameraInfoCollectorInterface {
    
	/**
	 * @param index - 0 - first camera, 1 - second camera
	 * @return true/false
	 */
	boolean openCamera(int index);
	
	void closeCamera();
	
	int getNumOfCameras();

	/**
	 * @return 0 - main, 1 - selfi view
	 */
	int getFacing();
	
	/**
	 * @return angle
	 */
	int getOrientation();

    /**
     * @return id list
     */
    List<Integer> getCameraList();
	
	/**
	 * @return list of image formats
	 */
	List<Integer> getSupportedCaptureFormats();
	
	/**
	 * @return list of fps ranges
	 */
	List<int[]> getSupportedCaptureFpsRanges();
	
	/**
	 * @return list of sizes
	 */
	List<WseCameraSize> getSupportedCaptureSizes();
}
