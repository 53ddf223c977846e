/*
 * Holds static tables of device model names, filled once in the static initializer, that choose
 * camera settings by model and API level. contains and fpsContains scan a list ignoring case; an
 * entry matches on the model plus either the exact API level or the ALL_API_LEVEL wildcard. The
 * public checks wrap these scans: listed models lose YV12, listed models get fixed preview FPS,
 * and isPreviewFPSRangeSupportedWell returns false for listed models. fpsContains leaves the
 * matching range in the shared static mFPSRange, which isPreviewFPSRangeSupportedWell reads
 * straight after the call.
 */
package com.daltadex.wseclient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WseAndroidCameraWhiteList {

	private static class ColorListItem {
		
		public String mModel;
		public int mApiLevel;
		
		public ColorListItem(String model, int api_level){
			mModel = new String(model);
			mApiLevel = api_level;
		}
	}
	
	private static class FpsListItem {
		
		public String mModel;
		public int mApiLevel;
		public int[] mFpsRange = null;
		
		public FpsListItem(String model, int api_level, int fpsRangeID){
			mModel = new String(model);
			mApiLevel = api_level;
			// fpsRangeID indexes fpsRange, so it must be 0 to 3. The item refers to that row array
			// itself rather than a copy.
			mFpsRange = fpsRange[fpsRangeID];
		}
	}
	
	public static List<ColorListItem> mBlackList_YV12 = null;
	public static List<ColorListItem> mWhiteList_FixPreviewFPS = null;
	public static List<FpsListItem> mBackList_PreviewFPSRangeSupportedWell = null;
	/**
	 * Set by the last matching fpsContains call and never cleared on a miss, so it can still hold
	 * an earlier model's range.
	 */
	public static int[] mFPSRange = null;
	
	/**
	 * 100 matches regardless of the api_level passed in.
	 */
	public static final int ALL_API_LEVEL = 100;
	/**
	 * Each row is a {min, max} pair selected by index in FpsListItem; for example, index 2 gives
	 * {15000, 30000}.
	 */
	public final static int[][] fpsRange = {{0,0},{7000,30000},{15000,30000},{24000,24000}};
	
	static{
		mBlackList_YV12 = new ArrayList<ColorListItem>();
        mBlackList_YV12.add(new ColorListItem("GT-I9300", ALL_API_LEVEL));
        mBlackList_YV12.add(new ColorListItem("GT-I9305", ALL_API_LEVEL));
        
        mBlackList_YV12.add(new ColorListItem("CP-DX650", ALL_API_LEVEL));

        
        mBlackList_YV12.add(new ColorListItem("CP-DX70", ALL_API_LEVEL));
        mBlackList_YV12.add(new ColorListItem("CP-DX80", ALL_API_LEVEL));
        
        mWhiteList_FixPreviewFPS = new ArrayList<ColorListItem>();
        mWhiteList_FixPreviewFPS.add(new ColorListItem("SM-G900FD", ALL_API_LEVEL));
        mWhiteList_FixPreviewFPS.add(new ColorListItem("SM-G900", ALL_API_LEVEL));
        mWhiteList_FixPreviewFPS.add(new ColorListItem("LG-D855", ALL_API_LEVEL));
        
        mBackList_PreviewFPSRangeSupportedWell = new ArrayList<FpsListItem>();
        // For example, "sm-g900fd" at API 23 matches only this entry and yields {15000, 30000}. At
        // any other API level, no entry in this list matches it.
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("SM-G900FD", 23, 2));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("SM-G900", 23, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("SM-G900I", 23, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("YOGA Tablet 2-830F", 21, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("Nexus 6", 23, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("Nexus 5", 23, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("Pixel", 26, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("Pixel 2 XL", 29, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("B3-A40", 24, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("vivo 1904", 28, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("Lenovo TB-7504F", 24, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("LG-M250", 24, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("Archos 101 Oxygen 4G", 27, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("LM-Q720", 28, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("hy110", 24, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("Pixel 2", 29, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("FS8010", 26, 0));
        mBackList_PreviewFPSRangeSupportedWell.add(new FpsListItem("moto g(7) play", 28, 0));
	}
	
	static final String TAG = "WseAndroidCameraWhiteList";
	
	/**
	 * Returns true at the first entry whose model equals the argument (ignoring case) and whose
	 * level is ALL_API_LEVEL or api_level. An empty list gives false. Each entry visited is
	 * logged.
	 */
	public static boolean contains(String model, int api_level, List<ColorListItem> list){
		Iterator<ColorListItem> ite = list.iterator();
		while (ite.hasNext()) {
			ColorListItem item = ite.next();
			WseLog.i(TAG, "item" + item.mModel + " "+ item.mApiLevel);
			if (item.mModel.equalsIgnoreCase(model)){
				if (item.mApiLevel == ALL_API_LEVEL || item.mApiLevel == api_level){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the same matching as contains, but on a hit it also stores that entry's range in
	 * mFPSRange before returning true.
	 */
	public static boolean fpsContains(String model, int api_level, List<FpsListItem> list){
		Iterator<FpsListItem> ite = list.iterator();
		while (ite.hasNext()) {
			FpsListItem item = ite.next();
			WseLog.i(TAG, "item" + item.mModel + " "+ item.mApiLevel);
			if (item.mModel.equalsIgnoreCase(model)){
				if (item.mApiLevel == ALL_API_LEVEL || item.mApiLevel == api_level){
					mFPSRange = item.mFpsRange ;
                                        WseLog.i(TAG, " fps[0] " + mFPSRange[0] + " fps[1] " + mFPSRange[1]);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * fps needs at least two slots when the model is listed and is written only on a match. For
	 * example, ("Nexus 5", 23) writes {0, 0} and returns false, while ("Nexus 5", 22) returns true
	 * and leaves fps unchanged.
	 */
	public static boolean isPreviewFPSRangeSupportedWell(String model, int api_level, int[] fps)
	{
        boolean isContain = fpsContains(model, api_level, mBackList_PreviewFPSRangeSupportedWell);
        if (isContain)
        {
            if (null != mFPSRange)
            {
                fps[0] = mFPSRange[0] ;
                fps[1] = mFPSRange[1] ;
            }
        }

        return (!isContain);
	}
	
	public static boolean isYV12Supported(String model, int api_level){
		// Listed models always get false; for example, "gt-i9300" gives false at any API level.
		return !contains(model, api_level, mBlackList_YV12);
	}
	
	public static boolean isFixPreviewFPSSupported(String model, int api_level){
		return contains(model, api_level, mWhiteList_FixPreviewFPS);
	}
}
