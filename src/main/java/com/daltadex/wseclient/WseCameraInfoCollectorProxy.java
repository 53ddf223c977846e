/*
 * Picks one camera info collector when it is constructed and forwards every interface call to it
 * unchanged. From API 22, when WseCamera2Capture has a context, it uses WseCamera2InfoCollector.
 * Otherwise it uses the legacy Camera-based collector. When no collector is set, each method
 * returns false, 0 or null, or does nothing.
 */
package com.daltadex.wseclient;

import android.os.Build;

import java.util.List;

public class WseCameraInfoCollectorProxy implements WseCameraInfoCollectorInterface{
	static final String TAG = "WseCameraInfoCollectorProxy";
	
	/**
	 * Set only in the constructor and never reassigned afterwards.
	 */
	private WseCameraInfoCollectorInterface cameraInfoCollector;

	public WseCameraInfoCollectorProxy() {
		WseLog.i(TAG, "SDK_INT = " + Build.VERSION.SDK_INT);
		// The comparison is strict, so API 21 itself still uses the legacy collector. A null
		// context also forces the legacy path.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && WseCamera2Capture.getmContext() != null){
			cameraInfoCollector = new WseCamera2InfoCollector();
		}else{
			cameraInfoCollector = new WseCameraInfoCollector();
		}
	}
	
	@Override
	public boolean openCamera(int index) {
		if(cameraInfoCollector != null){
			return cameraInfoCollector.openCamera(index);
		}
		return false;
	}

	@Override
	public void closeCamera() {
		if(cameraInfoCollector != null){
			cameraInfoCollector.closeCamera();
		}
	}

	@Override
	public int getNumOfCameras() {
		if(cameraInfoCollector != null){
			return cameraInfoCollector.getNumOfCameras();
		}
		return 0;
	}

	@Override
	public List<Integer> getCameraList() {
		if(cameraInfoCollector != null){
			return cameraInfoCollector.getCameraList();
		}
		return null;
	}

	@Override
	public int getFacing() {
		if(cameraInfoCollector != null){
			return cameraInfoCollector.getFacing();
		}
		return 0;
	}

	@Override
	public int getOrientation() {
		if(cameraInfoCollector != null){
			return cameraInfoCollector.getOrientation();
		}
		return 0;
	}

	@Override
	public List<Integer> getSupportedCaptureFormats() {
		if(cameraInfoCollector != null){
			return cameraInfoCollector.getSupportedCaptureFormats();
		}
		return null;
	}

	@Override
	public List<int[]> getSupportedCaptureFpsRanges() {
		if(cameraInfoCollector != null){
			return cameraInfoCollector.getSupportedCaptureFpsRanges();
		}
		return null;
	}

	@Override
	public List<WseCameraSize> getSupportedCaptureSizes() {
		if(cameraInfoCollector != null){
			return cameraInfoCollector.getSupportedCaptureSizes();
		}
		return null;
	}
	
	
	
}
