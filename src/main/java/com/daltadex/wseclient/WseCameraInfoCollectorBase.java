/*
 * Base for the camera info collectors. It holds the shared static log tag and a helper that
 * removes YV12 from a format list in place on devices where WseAndroidCameraWhiteList does not
 * allow it.
 */
package com.daltadex.wseclient;

import android.graphics.ImageFormat;
import android.os.Build;

import java.util.Iterator;
import java.util.List;

public abstract class WseCameraInfoCollectorBase implements WseCameraInfoCollectorInterface {
    
	protected static String TAG;

	//removes YV12 from the list on devices where it is not whitelisted
	protected void CheckCameraWhiteList(List<Integer> cfList){
	    
	    // Uses the iterator so elements can be removed during the loop. The list passed in must
	    // therefore be modifiable.
	    Iterator<Integer> ite = cfList.iterator();
        
        while(ite.hasNext()){
            Integer cf = ite.next();
            
            // The format is unboxed for the comparison. The check depends on both the device model
            // and its SDK level.
            if((cf == ImageFormat.YV12) && (!WseAndroidCameraWhiteList.isYV12Supported(Build.MODEL, Build.VERSION.SDK_INT))){
                WseLog.i(TAG, "CheckCameraWhiteList, not support YV12 on " + Build.MODEL + "(" + Build.VERSION.SDK_INT + ")");
                ite.remove();
            }
        }
	}

}
