package com.daltadex.wme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DeviceManager class, use the capability of the media engine.
 */
public class DeviceManager
{
	/**
	 * DeviceChange Type 
	 */
	public enum ChangeType {
		/**
		 * Device added.
		 */
		Add,
		/**
		 * Device removed.
		 */
		Remove,
		/**
		 * Device status updated.
		 */
		Update
	}
	/**
	 * Device flow type
	 */
	public enum FlowType
	{
		/**
		 * Audio/Video capture device.
		 */
		Capture(0),
		/**
		 * Audio render device.
		 */
		Render(1),
		/**
		 * Usually exception cases.
		 */
		Unknown(3);
		
		private int value;
		private FlowType(int value) {	
			this.value = value;
		}
		/**
		 * @return int value
		 */
		public int value() {
			return this.value;
		}
		private static final Map<Integer, FlowType> intToTypeMap =
				new HashMap<Integer, FlowType>();
		static {
			for (FlowType type : FlowType.values()) {
				intToTypeMap.put(type.value, type);
			}
		}
		/**
		 * @param typeValue int value
		 * @return FlowType
		 */
		public static FlowType of(int typeValue) {
			// Any value with no constant, such as 2, maps to Unknown rather than null, so callers
			// never need a null check.
			FlowType type = intToTypeMap.get(typeValue);
			if (type == null) {
				return FlowType.Unknown;
			} else {
				return type;
			}
		}
	}
	/**
	 * Camera types (Front/Back)
	 */
	public enum CameraType {
		/** 
		 * Front camera
		 */
		Front, 
		/**
		 * Back camera.
		 */
		Back
	}
	/**
	 * Audio out types (Speaker/Earpiece)
	 */
	public enum AudioOutType {
		Earpiece(0), 
		Speaker(1), 
		Unknown(5);
		private int value;
		private AudioOutType(int value) {	
			this.value = value;
		}
		/**
		 * @return int value
		 */
		public int value() {
			return this.value;
		}
		private static final Map<Integer, AudioOutType> intToTypeMap =
				new HashMap<Integer, AudioOutType>();
		static {
			for (AudioOutType type : AudioOutType.values()) {
				intToTypeMap.put(type.value, type);
			}
		}
		/**
		 * @param typeValue int value
		 * @return AudioOutType
		 */
		public static AudioOutType of(int typeValue) {
			// Unmapped values such as 2 or 3 fall back to Unknown, the same rule as FlowType.of.
			AudioOutType type = intToTypeMap.get(typeValue);
			if (type == null) {
				return AudioOutType.Unknown;
			} else {
				return type;
			}
		}
	}
	/**
	 * Media device class
	 *
	 *	includes device uniquename and display name and so on.
	 */
	static public class MediaDevice
	{
		/**
		 * Unique name.
		 */
		public String sUniqueName;
		/**
		 * Dispaly name
		 */
		public String sDisplayName;
		/**
		 * Extra info
		 */
		public String sExtraInfo;
		/**
		 * FlowType (Capture, render)
		 */
		public  FlowType flowType;
		/**
		 * Media type
		 */
		public MediaConnection.MediaType mediaType;
	}

	/**
	 * Filled lazily by listCameras(); stays null when the engine reports no camera, so getCamera()
	 * asks again on each call until one appears.
	 */
	private List<MediaDevice> mDevices = null;
	private List<MediaDevice> mAudioOutDevices = null;
	/**
	 * listCameras
	 * @return [OUT] list of camera devices, see class MediaDevice
	 */
	public List<MediaDevice> listCameras()
	{
		mDevices = listDevices(MediaConnection.MediaType.Video, FlowType.Capture);
		
		return mDevices;
	}
	/**
	 * listAudioOutDev
	 * @return [OUT] list of audio out devices, see class MediaDevice
	 */
	public List<MediaDevice> listAudioOutDev(){
		mAudioOutDevices = listDevices(MediaConnection.MediaType.Audio, FlowType.Render);
		return mAudioOutDevices;
	}
	/**
	 * getCamera
	 * returns a camera for special type parameter.
	 * @param type Front or back camera
	 * @return found camera, or null if none matches
	 */
	public MediaDevice getCamera(CameraType type){
		// A null or empty cached list triggers a fresh query; a non-empty list is reused, so
		// devices added later are not seen until listCameras() is called directly.
		Log.v("MediaSession", "getCamera, mDevices=" + mDevices);
		if(mDevices == null || mDevices.size() == 0){
			listCameras();
		}

		if(mDevices == null)
			return null;
		//find right devices
		for(MediaDevice dev : mDevices){
			// Anything whose extra info is not "front" (case ignored) counts as Back, so a device
			// with unknown info can be returned for a Back request.
			CameraType devType = CameraType.Back;
			if(dev.sExtraInfo.equalsIgnoreCase("front")){
				devType = CameraType.Front;
			}

			if(devType == type){
				return dev;
			}		
		}
		return null;
	}
	/**
	 * Gets audio out device.
	 * @param type audio out type, Speaker/EarPiece
	 * @return [OUT] audio out devices, see class MediaDevice
	 */

	public MediaDevice getAudioOutDev(AudioOutType type){
		Log.v("MediaSession", "getAudioOutDev, mAudioOutDevices=" + mAudioOutDevices);
		// Same caching rule as getCamera: only a null or empty list is refreshed.
		if( mAudioOutDevices ==null || mAudioOutDevices.size()==0){
			listAudioOutDev();
		}
		
		if(mAudioOutDevices == null)
			return null;
		
		for(MediaDevice dev : mAudioOutDevices){
			// Matching is by exact, case-sensitive display name: "Speaker" and "EarPiece"; Unknown
			// never matches and yields null.
			if(type == AudioOutType.Speaker && dev.sDisplayName.equals("Speaker")){
				return dev;
			}

			if(type == AudioOutType.Earpiece && dev.sDisplayName.equals("EarPiece")){
				return dev;
			}		
		}
		return null;
	}

	/**
	 * List media device
	 * @param type [IN] MediaType ,audio or video
	 * @param flow [IN] audio or video input,audio or video out
	 * @return [OUT] List<MediaDevice> device list
	 */
	public List<MediaDevice> listDevices(MediaConnection.MediaType type, FlowType flow) {
		Log.v("DeviceManager", "[DeviceManager] listDevices start");
		List<MediaDevice> devices = new ArrayList<MediaDevice>();
		int deviceNum = 0;
		try {
			deviceNum = NativeMediaSession.getDeviceNum(type, flow);
			// Returns null, not an empty list, when there are no devices; callers test for null.
			if (0 == deviceNum) {
				return null;
			}
			Log.i("DeviceManager", "[DeviceManager] deviceNum = " + deviceNum);
			// Devices are fetched by index 0 to deviceNum-1, so list order follows the native
			// index.
			for (int i = 0; i < deviceNum; i++) {
				MediaDevice mediaDevice = NativeMediaSession.getMediaDevice(
						i, type, flow);
				devices.add(mediaDevice);
				Log.i("DeviceManager",
						"[DeviceManager] m_mediaDevice.sUniqueName = "
								+ devices.get(i).sUniqueName
								+ " at index " + i);
				Log.i("DeviceManager",
						"[DeviceManager] m_mediaDevice.sDisplayName = "
								+ devices.get(i).sDisplayName
								+ " at index " + i);
				Log.i("DeviceManager",
					"[DeviceManager] m_mediaDevice.sExtraInfo = "
						+ devices.get(i).sExtraInfo
						+ " at index " + i);
				Log.i("DeviceManager",
						"[DeviceManager] m_mediaDevice.flowType = "
								+ devices.get(i).flowType 
								+ " at index " + i);
				Log.i("DeviceManager",
						"[DeviceManager] m_mediaDevice.mediaType = "
								+ devices.get(i).mediaType 
								+ " at index " + i);
			}
			return devices;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception; any devices already fetched are dropped.
		return null;
	}
	private DeviceChangeListener mListener;

	/**
	 * Gets the DeivceChangeListener.
	 * @return [OUT] listener
	 */
	public DeviceChangeListener getListener() {
		return mListener;
	}
	/**
	 * Sets the DeivceChangeListener
	 * @param listener [IN] listener
	 */
	public void setListener(DeviceChangeListener listener) {
		this.mListener = listener;
	}

	/**
	 * Links each Java render to the native handle from openDevice, so closeDevice can pass the
	 * handle back; a render opened twice keeps only the latest handle.
	 */
	private Map<IWmeExternalRender, Long> mRenderToNativeMap = new HashMap<IWmeExternalRender, Long>();

	public DeviceManager() {

		Log.v("DeviceManager", "[DeviceManager] Constructing, this=" + this);
		NativeMediaSession.createMediaEngine();
		// mReleased guards destroy() so the engine is released at most once even when destroy() is
		// called explicitly and again from finalize().
		mReleased = false;
	}

	public boolean mReleased = false;
	/**
	 * destroy media engine
	 */
	public void destroy() {
		if (mReleased) {
			return;
		}
		Log.v("DeviceManager", "[DeviceManager] destroy media engine");
		NativeMediaSession.releaseMediaEngine();
		mReleased = true;
	}

	@Override
	public void finalize() throws Throwable {
		try {

			// Entries are dropped without closing their devices; only the engine itself is
			// released below.
			mRenderToNativeMap.clear();
			mRenderToNativeMap = null;

			destroy();
		} finally {
			super.finalize();
			Log.v("DeviceManager", "[DeviceManager] Finalized!");
		}
	}

	/**
	 * Open audio/video device
	 * @param flow [IN] audio or video input,audio or video out
	 * @param sUniqueName [IN] the unique name of the device
	 * @param render [IN] WmeaudioRender
	 * @param fmt [IN] WmeAudioRawFormat
	 * @return 0:success, -1 if the device can't be opened
	 */
	public long openDevice(FlowType flow, String sUniqueName,
			IWmeExternalRender render, WmeAudioRawFormat fmt) {
		Log.v("DeviceManager", "[DeviceManager] openDevice start, name="
				+ sUniqueName + ", flow=" + flow + ", render=" + render
				+ ", this=" + this);
		long nativeRender = 0;
		nativeRender = NativeMediaSession.openDevice(flow, sUniqueName, render, fmt );
		// A native handle of 0 means failure; the render is not recorded, so a later closeDevice
		// for it returns -1.
		if(0 == nativeRender) {
			Log.e("DeviceManager", "[DeviceManager] openDevice,can't open device to native media session");
			return -1;
		}
		this.mRenderToNativeMap.put(render, nativeRender);

		return 0;
	}

	/**
	 * Set if enable the multi device feature.
	 * @param enable True to enable multi device,false  otherwise. 
	 * @return 0:success, others fail
	 */
	public long setAudioMultiDeviceEnabled(boolean  enable)
	{
		Log.v("DeviceManager", "[DeviceManager] setAudioMultiDeviceEnabled start, enable="
			+ enable + ", this=" + this);
		return NativeMediaSession.setAudioMultiDeviceEnabled(enable);
		
	}
	/**
	 * Closes device
	 * @param flow [IN] audio or video input,audio or video out
	 * @param sUniqueName [IN] the unique name of the device
	 * @param render [IN] WmeExternalRender object
	 * @return 0:success, others fail
	 */
	public long closeDevice(FlowType flow, String sUniqueName,
			IWmeExternalRender render) {
		Log.v("DeviceManager", "[DeviceManager] closeDevice start, name="
				+ sUniqueName + ", flow=" + flow + ", render=" + render
				+ ", this=" + this);
		long nativeRender = 0;
		long ret = 0;
		// Renders never opened, or already closed, give handle 0 and end with -1 without a native
		// call.
		if (this.mRenderToNativeMap.size() > 0) {
			Long found = this.mRenderToNativeMap.get(render);
			if (found != null)
				nativeRender = found;
		}
		if (0 == nativeRender) {
			Log.e("DeviceManager", "[DeviceManager] closeDevice,can't find render");
			return -1;
		}
		ret = NativeMediaSession.closeDevice(flow, sUniqueName, nativeRender);
		// The mapping is kept when the native close fails, so the close can be retried with the
		// same render.
		if (0 == ret)
			this.mRenderToNativeMap.remove(render);

		return ret;
	}
	/**
	 * DeviceChangeListener class. Notified when a device change event happens.
	 */
	public interface DeviceChangeListener {
		/**
		 * onDeviceChanged, notifies there is a device status change.
		 * @param device [IN] notify device
		 * @param type [IN] devicechange type
		 */
		public void onDeviceChanged(MediaDevice device, ChangeType type);
	}
	
}
