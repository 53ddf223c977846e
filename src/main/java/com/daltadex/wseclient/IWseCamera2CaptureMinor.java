package com.daltadex.wseclient;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.util.Range;

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public interface IWseCamera2CaptureMinor {
	
	void openCamera(CameraManager cm, String cameraId);
	void onInitImageReader(ImageReader imageReader, Range<Integer> fpsRange);
	/**
	 * rotation is the video orientation in degrees that goes to the engine with the image.
	 */
	void onImageAvailable(Image image, int rotation);
	
	void onBeforeClose();
	void onClosed();
}
