/*
 * Wraps one native media connection, held as a long handle, behind Java methods that pass that
 * handle and enum codes to static NativeMediaSession calls. The constructor starts the native
 * thread manager, creates the native connection with this object, then sends device details and
 * the current Wi-Fi SSID; destroy releases the connection and zeroes the handle. Incoming events
 * reach private handler methods as raw ints. Each handler logs them, turns codes into enums
 * through that enum's of() lookup, and forwards them to the single registered listener when one is
 * set. Each nested enum keeps a code-to-constant map and returns a fallback constant for codes it
 * does not list.
 */
package com.daltadex.wme;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Suppresses the lint hint that suggests SparseArray in place of the Integer-keyed HashMaps that
 * every nested enum uses for its code lookup.
 */
@SuppressLint("UseSparseArrays") public class MediaConnection {

  /**
   * Codes 0 to 3 follow the declaration order. value() sends a code to addMedia and updateMedia,
   * and of() turns a received code back into a constant.
   */
  public enum MediaDirection {
    
    Inactive(0),
    SendOnly(1),
    RecvOnly(2),
    SendRecv(3),
    Unknown(4);

    private int value;
    /**
     * Filled in the static block below rather than in the constructor, because an enum constructor
     * may not read a non-constant static field. The static block runs only after every constant
     * exists.
     */
    private static final Map<Integer, MediaDirection> intToTypeMap =
      new HashMap<Integer, MediaDirection>();

    MediaDirection(int v) {
    this.value = v;
  }

    public int value(){
      return this.value;
    }

    static {
      // Keys each constant by its own code. The codes here are distinct, so no entry overwrites
      // another.
      for (MediaDirection type : MediaDirection.values()) {
        intToTypeMap.put(type.value, type);
      }
    }
    
    /**
     * An unmapped code falls back to Unknown rather than null, so callers never get null; for
     * example of(7) -> Unknown and of(-1) -> Unknown.
     */
    public static MediaDirection of(int i) {
        MediaDirection type = intToTypeMap.get(i);
        if (type == null)
          return Unknown;
        return type;
      }
  }

  /**
   * Codes travel out through addMedia and addObservedCSI, and come back through onMediaReady and
   * onSessionStatus.
   */
  public enum MediaType {
      Audio(0),
      Video(1),
      Sharing(2),
      Unknown(3);

      private int value;
      private static final Map<Integer, MediaType> intToTypeMap =
        new HashMap<Integer, MediaType>();

      MediaType(int v) {
      this.value = v;
    }

      public int value(){
        return this.value;
      }

      static {
        for (MediaType type : MediaType.values()) {
          intToTypeMap.put(type.value, type);
        }
      }
      
      /**
       * Same lookup as MediaDirection; for example of(5) -> Unknown.
       */
      public static MediaType of(int i) {
          MediaType type = intToTypeMap.get(i);
          if (type == null)
            return Unknown;
          return type;
        }
    }

  /**
   * Has no Unknown constant, unlike the other enums here.
   */
  public enum EffectType {
        Blur(0),
        Background(1);

        private int value;
        private static final Map<Integer, EffectType> intToTypeMap =
          new HashMap<Integer, EffectType>();

        EffectType(int v) {
        this.value = v;
      }

        public int value(){
          return this.value;
        }

        static {
          for (EffectType type : EffectType.values()) {
            intToTypeMap.put(type.value, type);
          }
        }
        
        /**
         * Any unmapped code returns Blur, for example of(2) -> Blur, so an unknown code cannot be
         * told apart from a real Blur.
         */
        public static EffectType of(int i) {
            EffectType type = intToTypeMap.get(i);
            if (type == null)
              return Blur;//default
            return type;
          }        
    }
  
  /**
   * None is code 0 and is a real constant, distinct from the Unknown fallback.
   */
  public enum SDPType {
      None(0),
      Offer(1),
      Answer(2),
      Pranswer(3),
      Unknown(4);

      private int value;
      private static final Map<Integer, SDPType> intToTypeMap =
        new HashMap<Integer, SDPType>();

      SDPType(int v) {
      this.value = v;
    }

      public int value(){
        return this.value;
      }

      static {
        for (SDPType type : SDPType.values()) {
          intToTypeMap.put(type.value, type);
        }
      }
      
      /**
       * Used both for setReceivedSDP's outgoing code and for onSDPReady's incoming code; for
       * example of(9) -> Unknown.
       */
      public static SDPType of(int i) {
          SDPType type = intToTypeMap.get(i);
          if (type == null)
            return Unknown;
          return type;
        }
    }
  
  /**
   * Codes run 0 to 12 with no gaps, and Unknown is the last code.
   */
  public enum ConnectionStatus {
    Disconnected(0),
    Connecting(1),
    Connected(2),
    Received(3),
    Sent(4),
    ConnectFailed(5),
    Reconnected(6),
    FileCaptureEnded(7),
    TransportSwitched(8),
    CameraStarted(9),
    CameraFailed(10),
    Terminated(11),
    Unknown(12);

    private int value;
    private static final Map<Integer, ConnectionStatus> intToTypeMap =
      new HashMap<Integer, ConnectionStatus>();

    ConnectionStatus(int v) {
    this.value = v;
  }

    public int value(){
      return this.value;
    }

    static {
      for (ConnectionStatus type : ConnectionStatus.values()) {
        intToTypeMap.put(type.value, type);
      }
    }
    
    /**
     * For example of(13) -> Unknown, while of(12) also yields Unknown through its own map entry.
     */
    public static ConnectionStatus of(int i) {
        ConnectionStatus type = intToTypeMap.get(i);
        if (type == null)
          return Unknown;
        return type;
      }
  }
  
  /**
   * The codes are grouped and not contiguous (0, 16-17, 32, 48-52), so most small integers have no
   * constant.
   */
  public enum MediaStatus {
      Available(0),
      ERR_INTERNAL(16),
      ERR_INTERNAL_TEMP(17),
      ERR_INVALID_REQUEST(32),
      ERR_PERMANENTLY_UNAVAILABLE(48),
      ERR_TEMP_UNAVAIL_INSUFF_SRC(49),
      ERR_TEMP_UNAVAIL_NO_MEDIA(50),
      ERR_TEMP_UNAVAIL_WRONG_STREAM(51),
      ERR_TEMP_UNAVAIL_INSUFF_BW(52);
   

      private int value;
      private static final Map<Integer, MediaStatus> intToTypeMap =
        new HashMap<Integer, MediaStatus>();

      MediaStatus(int v) {
      this.value = v;
    }

      public int value(){
        return this.value;
      }

      static {
        for (MediaStatus type : MediaStatus.values()) {
          intToTypeMap.put(type.value, type);
        }
      }
      
      /**
       * The fallback is ERR_INTERNAL, not an Unknown value. For example of(1) -> ERR_INTERNAL and
       * of(18) -> ERR_INTERNAL, so any unlisted status reads as an internal error.
       */
      public static MediaStatus of(int i) {
          MediaStatus type = intToTypeMap.get(i);
          if (type == null)
            return ERR_INTERNAL;
          return type;
        }
    }

  /**
   * Mutable holder of six ints that all start at 0 until set. The plain size, the real size and
   * the offsets are stored independently, and no setter checks ranges or how the values relate.
   * onRenderSizeChanged hands the same instance on to the listener.
   */
  public static class WmeVideoSizeInfo
  {
      public void SetWidth(int nWidth)
      {
          m_nWidth = nWidth;
      }
      public int GetWidth()
      {
          return m_nWidth;
      }

      public void SetHeight(int nHeight)
      {
          m_nHeight = nHeight;
      }
      public int GetHeight()
      {
          return m_nHeight;
      }

      public void SetRealWidth(int nWidth)
      {
          m_nRealWidth = nWidth;
      }
      public int GetRealWidth()
      {
          return m_nRealWidth;
      }

      public void SetRealHeight(int nHeight)
      {
          m_nRealHeight = nHeight;
      }
      public int GetRealHeight()
      {
          return m_nRealHeight;
      }

      public void SetOffsetW(int nOffsetW)
      {
          m_nOffsetW = nOffsetW;
      }
      public int GetOffsetW()
      {
          return m_nOffsetW;
      }

      public void SetOffsetH(int nOffsetH)
      {
          m_nOffsetH = nOffsetH;
      }
      public int GetOffsetH()
      {
          return m_nOffsetH;
      }

      private int m_nWidth;
      private int m_nHeight;

      private int m_nRealWidth;
      private int m_nRealHeight;

      private int m_nOffsetW;
      private int m_nOffsetH;
  }
  
  /**
   * onPerformanceStatus is the only callback that returns a value; its int becomes the return
   * value of the private onPerformanceStatus handler. Every other callback returns void.
   */
  public interface MediaConnectionListener {
	  void onMediaReady(int mid, MediaDirection direction, MediaType mediaType, MediaTrack mediaTrack);
    void onSDPReady(SDPType sdpType, String sdp);
    void onMediaBlocked(int mid, int vid, boolean blocked);
    void onDecodeSizeChanged(int mid, int vid, int width, int height);
    void onRenderSizeChanged(int mid, int vid, MediaDirection direction, WmeVideoSizeInfo sizeInfo);
    void onEncodeSizeChanged(int mid, int width, int height);
    void onSessionStatus(int mid, MediaType mediaType, ConnectionStatus status);
    void onMediaStatus(int mid, int vid, MediaStatus status, boolean hasCSI, long csi);
    void onAvailableMediaChanged(int mid, int count);
    void onMediaError(int mid, int vid, int errorCode);
    void onNetworkStatus(NetworkStatus status, NetworkDirection direction);
    void onError(int errorCode);
    void OnCSIsChanged(long mid, long vid, long[] oldCSIArray, long[] newCSIArray);
    void OnRequestAvatarForMute(boolean bAvatar);
    void OnEventReportReady(EventMetricsType type, String eventMetric);
    int onPerformanceStatus(PerformanceStatus status, PerformanceReason reason);
  }
  
  /**
   * This handler and the ones below follow one pattern. Each logs the raw values, then forwards
   * only when mListener is non-null; with no listener the event is dropped after logging.
   */
  private void onMediaReady(int mid, int direction, int type, MediaTrack mediaTrack) {
    Log.v("MediaSession", "onMediaReady, track=" + mediaTrack);
    if (mListener != null) mListener.onMediaReady(mid, MediaDirection.of(direction), MediaType.of(type), mediaTrack);
  }
  
  private void onSDPReady(int sdpType, String sdp) {
    Log.v("MediaSession", "onSDPReady, sdpType=" + sdpType + ", sdp=" + sdp);
    if (mListener != null) mListener.onSDPReady(SDPType.of(sdpType), sdp);
  }
  
  private void onMediaBlocked(int mid, int vid, boolean blocked) {
    Log.v("MediaSession", "onMediaBlocked, vid=" + vid + ", blocked=" + blocked);
    if (mListener != null) mListener.onMediaBlocked(mid, vid, blocked);
  }
  
  private void onDecodeSizeChanged(int mid, int vid, int width, int height) {
    Log.v("MediaSession", "onDecodeSizeChanged, vid=" + vid + ", width=" + width + ", height" + height);
    if (mListener != null) mListener.onDecodeSizeChanged(mid, vid, width, height);
  }
  
  /**
   * sizeInfo must be non-null, because its width and height are read for the log line before the
   * listener check.
   */
  private void onRenderSizeChanged(int mid, int vid, int direction, WmeVideoSizeInfo sizeInfo ) {
    Log.v("MediaSession", "onRenderSizeChanged, vid=" + vid + ", width=" + sizeInfo.GetWidth() + ", height=" + sizeInfo.GetHeight());
    if (mListener != null) mListener.onRenderSizeChanged(mid, vid, MediaDirection.of(direction), sizeInfo);
  }
  
  private void onEncodeSizeChanged(int mid, int width, int height) {
	  Log.v("MediaSession", "onEncodeSizeChanged, width=" + width + ", height" + height);
	  if(mListener != null) mListener.onEncodeSizeChanged(mid, width, height);
  }
  
  /**
   * Refreshes the native SSID from the shared WifiStatus on every session status event. This
   * happens even when no listener is set, and before the event is forwarded.
   */
  private void onSessionStatus(int mid, int mediaType, int status) {
    Log.v("MediaSession", "onSessionStatus, mid="+mid +", mediaType="+mediaType+", status="+status);
    NativeMediaSession.setCurrentSSID(mWifi.CheckCurrentSSID());
    if (mListener != null) mListener.onSessionStatus(mid, MediaType.of(mediaType), ConnectionStatus.of(status));
  }
  
  private void onAvailableMediaChanged(int mid, int count) {
	  Log.v("MediaSession", "onAvailableMediaChanged, mid="+mid +", count="+count);
	  if (mListener != null) mListener.onAvailableMediaChanged(mid, count);
  }

  private void onMediaStatus(int mid, int vid, int status, boolean hasCSI, long csi) {
	  Log.v("MediaSession", "onMediaStatus, mid="+mid +", vid="+vid+", status"+status+", hasCSI"+hasCSI+", csi"+csi);
	  if (mListener != null) mListener.onMediaStatus(mid, vid, MediaStatus.of(status), hasCSI, csi);
  }
  
  private void onMediaError(int mid, int vid, int errorCode) {
	  Log.v("MediaSession", "onMediaError, mid="+mid +", vid="+vid+", errorCode="+errorCode);
	  if (mListener != null) mListener.onMediaError(mid, vid, errorCode);
  }
  /**
   * Both codes are mapped independently, and each unmapped code becomes that enum's Unknown.
   */
  private void onNetworkStatus(int status, int direc) {
    Log.v("MediaSession", "onNetworkStatus, status="+status +", direc="+direc);
    if (mListener != null) mListener.onNetworkStatus(NetworkStatus.of(status), NetworkDirection.of(direc));
  }
  
  /**
   * Whatever the listener returns goes back to the caller unchanged.
   */
  private int onPerformanceStatus(int status, int reason) {
    Log.v("MediaSession", "onPerformanceStatus, status="+status +", reason="+reason);
    if (mListener != null) return mListener.onPerformanceStatus(PerformanceStatus.of(status), PerformanceReason.of(reason));
    return -1;  //No listener to handle the status
  }
  
  private void onError(int errorCode) {
	Log.v("MediaSession", "onError, errorCode=" + errorCode);
	if (mListener != null) mListener.onError(errorCode);
  }
  
  /**
   * The CSI arrays are passed on as received, and only mid and vid are logged.
   */
  private void OnCSIsChanged(long mid, long vid, long[] oldCSIArray, long[] newCSIArray){
  	Log.v("MediaSession", "OnCSIsChanged, mid="+ mid+", vid="+vid);
  	if (mListener != null) mListener.OnCSIsChanged(mid, vid, oldCSIArray, newCSIArray);
  }

  private void OnRequestAvatarForMute(boolean bAvatar){
    Log.v("MediaSession", "OnRequestAvatarForMute, bAvatar="+ bAvatar);
    if (mListener != null) mListener.OnRequestAvatarForMute(bAvatar);
  }

  /**
   * Only the type code is logged, not the metric string. For example, type 3 maps to Unknown.
   */
  private void OnEventReportReady(int type, String eventMetric){
    Log.v("MediaSession", "OnEventReportReady, EventMetricsType="+ type);
    if (mListener != null) mListener.OnEventReportReady(EventMetricsType.of(type), eventMetric);
  }

  /**
   * Codes 0 and 1 name real report types. Unknown is code 2 and is also the fallback, e.g. of(3)
   * -> Unknown.
   */
  public enum EventMetricsType{
    IceConnection_CheckList(0), 
    MediaQualityInterval_Event(1),    
    Unknown(2); 

    private int value;
    private static final Map<Integer, EventMetricsType> intToTypeMap =
      new HashMap<Integer, EventMetricsType>();

      EventMetricsType(int v) {
      this.value = v;
    }

      public int value(){
        return this.value;
      }

      static {
        for (EventMetricsType type : EventMetricsType.values()) {
          intToTypeMap.put(type.value, type);
        }
      }

      public static EventMetricsType of(int i) {
          EventMetricsType type = intToTypeMap.get(i);
          if (type == null)
            return Unknown;
          return type;
        }
  }

  
  /**
   * Bothlink (2) covers both directions. Codes are sent by getNetworkIndex and
   * setGlobalNetworkNotificationParam, and received in onNetworkStatus.
   */
  public enum NetworkDirection{
    Uplink(0),
    Downlink(1),
    Bothlink(2),    
    Unknown(3);
    

    private int value;
    private static final Map<Integer, NetworkDirection> intToTypeMap =
      new HashMap<Integer, NetworkDirection>();

      NetworkDirection(int v) {
      this.value = v;
    }

      public int value(){
        return this.value;
      }

      static {
        for (NetworkDirection type : NetworkDirection.values()) {
          intToTypeMap.put(type.value, type);
        }
      }

      public static NetworkDirection of(int i) {
          NetworkDirection type = intToTypeMap.get(i);
          if (type == null)
            return Unknown;
          return type;
        }
  }
  
  /**
   * Quality ranks from 1 (NetworkUseless) up to 7 (NetworkExcellent); 0 means unknown.
   */
  public enum NetworkIndex{
      NetworkUnknown(0),
      NetworkUseless(1),
      NetworkSevere(2),
      NetworkNotAcceptable(3),
      NetworkPoor(4),
      NetworkGood(5),
      NetworkVeryGood(6),
      NetworkExcellent(7);
      
      private int value;
      private static final Map<Integer, NetworkIndex> intToTypeMap =
        new HashMap<Integer, NetworkIndex>();

        NetworkIndex(int v) {
        this.value = v;
      }

        public int value(){
          return this.value;
        }

        static {
          for (NetworkIndex type : NetworkIndex.values()) {
            intToTypeMap.put(type.value, type);
          }
        }

        /**
         * The fallback NetworkUnknown shares code 0, so of(8) cannot be told apart from a reported
         * 0.
         */
        public static NetworkIndex of(int i) {
            NetworkIndex type = intToTypeMap.get(i);
            if (type == null)
              return NetworkUnknown;
            return type;
          }
    }
  /**
   * Code values are sent by setGlobalNetworkNotificationParam and decoded in onNetworkStatus.
   */
  public enum NetworkStatus{
    bad(0), 
    videoOff(1),
    recovered(2),    
    Unknown(3);
    

    private int value;
    private static final Map<Integer, NetworkStatus> intToTypeMap =
      new HashMap<Integer, NetworkStatus>();

      NetworkStatus(int v) {
      this.value = v;
    }

      public int value(){
        return this.value;
      }

      static {
        for (NetworkStatus type : NetworkStatus.values()) {
          intToTypeMap.put(type.value, type);
        }
      }

      public static NetworkStatus of(int i) {
          NetworkStatus type = intToTypeMap.get(i);
          if (type == null)
            return Unknown;
          return type;
        }
  }
  
  public enum PerformanceStatus{
    bad(0), 
    recovered(1),    
    Unknown(2);

    private int value;
    private static final Map<Integer, PerformanceStatus> intToTypeMap =
      new HashMap<Integer, PerformanceStatus>();

      PerformanceStatus(int v) {
      this.value = v;
    }

      public int value(){
        return this.value;
      }

      static {
        for (PerformanceStatus type : PerformanceStatus.values()) {
          intToTypeMap.put(type.value, type);
        }
      }

      /**
       * Unknown owns code 2 and is also the fallback, e.g. of(5) -> Unknown.
       */
      public static PerformanceStatus of(int i) {
          PerformanceStatus type = intToTypeMap.get(i);
          if (type == null)
            return Unknown;
          return type;
        }
  }
  
  /**
   * cpu (0) is the only named reason. of(1) and any other code give Unknown.
   */
  public enum PerformanceReason{
    cpu(0),
    Unknown(1);
    

    private int value;
    private static final Map<Integer, PerformanceReason> intToTypeMap =
      new HashMap<Integer, PerformanceReason>();

      PerformanceReason(int v) {
      this.value = v;
    }

      public int value(){
        return this.value;
      }

      static {
        for (PerformanceReason type : PerformanceReason.values()) {
          intToTypeMap.put(type.value, type);
        }
      }

      public static PerformanceReason of(int i) {
          PerformanceReason type = intToTypeMap.get(i);
          if (type == null)
            return Unknown;
          return type;
        }
  }
  
  /**
   * Native connection handle passed as the first argument of nearly every native call. It is 0
   * before createMediaConnection returns and again after destroy.
   */
  private long pMediaConnection;
  /**
   * Only read by destroy, where it is cancelled and cleared if non-null.
   */
  private Timer mainThreadTimer;
  
  /**
   * Stays null until setListener is called. Setting it back to null stops all forwarding, and
   * events are then only logged.
   */
  private MediaConnectionListener mListener = null;
  /**
   * Battery receiver registered by setReceivedSDP, unregistered by destroy, and set to null there.
   */
  private BatteryHelper mBattery;
  
  /**
   * Holds one listener at a time; a new call replaces the previous listener.
   */
  public synchronized void setListener(MediaConnectionListener listener) {
    mListener = listener;
  }
  
  public MediaConnectionListener getListener() {
	    return mListener;
	  }
  
  /**
   * Static, so one WifiStatus, created at class load, is shared by every MediaConnection and by
   * GetWifiStatus.
   */
  private static WifiStatus mWifi = new WifiStatus();
  
  /**
   * The order matters. The native connection must exist before setDeviceInformation, which sends
   * pMediaConnection, and the SSID is pushed last.
   */
  public MediaConnection()
  {
    NativeMediaSession.startThreadManager();
    // Passes this object to the native layer and keeps the returned handle for every later call.
    pMediaConnection = NativeMediaSession.createMediaConnection(this);
    setDeviceInformation(getAPILevel(), getVendorName());

    // Created here, but registered with the system only when setReceivedSDP runs with a non-null
    // context.
    mBattery = new BatteryHelper();

    //Use this to initialize current currentSSID to native code
    NativeMediaSession.setCurrentSSID(mWifi.CheckCurrentSSID());
  }

/**
 * Returns the same static instance for every caller.
 */
public static WifiStatus GetWifiStatus()
{
	return mWifi;
}
  
  /**
   * Runs destroy when the object is collected. super.finalize still runs if destroy throws,
   * because it sits in the finally block.
   */
  @Override
  protected void finalize() throws Throwable
  {
    try
    {
    	destroy();
    } finally
    {
      super.finalize();
    }
  }
  
  /**
   * Stops the native connection but keeps the handle, so destroy is still needed to release it and
   * zero the field.
   */
  public void stop()
  {
    NativeMediaSession.stopMediaConnection(pMediaConnection);
  }
  
  /**
   * Releases the native connection, then unregisters the battery receiver and cancels the timer.
   * The handle is set to 0 right after the native destroy, so later calls on this object pass 0 to
   * the native layer. With no native context nothing was registered, so nothing is unregistered.
   * Unregistering throws IllegalArgumentException when setReceivedSDP never registered the
   * receiver; that case is only logged. Calling this a second time reaches
   * unregisterReceiver with a null receiver, because mBattery is cleared at the end.
   */
  public void destroy()
  {
    NativeMediaSession.destroyMediaConnection(pMediaConnection);
    pMediaConnection = 0;

    try {
        if (NativeMediaSession.getContext() != null)
            NativeMediaSession.getContext().unregisterReceiver(mBattery);
    }
    catch (IllegalArgumentException e)
    {
        Log.w("MediaConnection", "Receiver not registered");
    }
    mBattery = null;

    // Cleared after cancel so that a repeat destroy skips this step.
    if(mainThreadTimer != null)
    {
      mainThreadTimer.cancel();
      mainThreadTimer = null;
    }
  }

  /**
   * Both enums go to native as their int codes, and the native long result is returned unchanged.
   */
  public long addMedia(MediaType mediaType, MediaDirection direction, int mid, String sendResolution)
  {
    return NativeMediaSession.addMedia(pMediaConnection, mediaType.value(), direction.value(), mid, sendResolution);
    
  }

  /**
   * Only the direction changes for the given mid; the result comes straight from native.
   */
  public long updateMedia(MediaDirection direction, int mid)
  {
    return NativeMediaSession.updateMedia(pMediaConnection, direction.value(), mid);
  }
  
  public long createOffer()
  {
    return NativeMediaSession.createOffer(pMediaConnection);
  }
  
  /**
   * Registers the battery receiver before handing the SDP to native. With a null context no
   * receiver is registered, but the SDP is still applied, and destroy then skips unregistering as
   * well. Each call registers again.
   */
  public WmeSdpParsedInfo[] setReceivedSDP(SDPType receivedSdpType, String receivedSDP)
  {
    Log.v("MediaConnection", "Starting setReceivedSDP");

    if (NativeMediaSession.getContext() != null)
    {
        IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        NativeMediaSession.getContext().registerReceiver(mBattery, batteryChangedFilter);
    }

    return NativeMediaSession.setReceivedSDP(pMediaConnection, receivedSdpType.value(), receivedSDP);
  }
  
  public long createAnswer()
  {
    return NativeMediaSession.createAnswer(pMediaConnection);
  }
  
  //API for MediaStatistics
  public MediaStatistics.AudioStatistics getAudioStatistics(int mid) {
	  return NativeMediaSession.getAudioStatistics(pMediaConnection, mid);
  }

  public MediaStatistics.VideoStatistics getVideoStatistics(int mid) {
	  return NativeMediaSession.getVideoStatistics(pMediaConnection, mid);
  }

  //API for SharingStatisticsJSON
  public String getSharingStatisticsJSON(int mid) {
	  return NativeMediaSession.getSharingStatisticsJSON(pMediaConnection, mid);
  }
  
  //API for MediaStatistics
  public MediaStatistics.SharingStatistics getSharingStatistics(int mid) {
	  return NativeMediaSession.getSharingStatistics(pMediaConnection, mid);
  }
  
  //API for MediaStatistics
  public SyncStatistics getSyncStatistics(int mid) {
	  return NativeMediaSession.getSyncStatistics(pMediaConnection, mid);
  }
  
  public String getMediaSessionMetrics(){
    return NativeMediaSession.getMediaSessionMetrics(pMediaConnection);
  }
  
  public String getMediaSessionMetricsForSAP(){
    return  NativeMediaSession.getMediaSessionMetricsForSAP(pMediaConnection);
  }
  
  public MediaStatistics.CpuUsage getCpuUsage(){
    return NativeMediaSession.getCpuUsage(pMediaConnection);
  }
  
  public MediaStatistics.MemoryUsage getMemoryUsage(){
    return NativeMediaSession.getMemoryUsage(pMediaConnection);
  }
  
  public MediaStatistics.AggregateNetworkMetricStats getNetworkMetrics(){
    return NativeMediaSession.getNetworkMetrics(pMediaConnection);
  }
    
  /**
   * The native int is mapped through NetworkIndex.of, so an unlisted code becomes NetworkUnknown.
   */
  public NetworkIndex getNetworkIndex(NetworkDirection direc){
    return  NetworkIndex.of(NativeMediaSession.getNetworkIndex(pMediaConnection, direc.value()));
  }

  /**
   * Status and direction go as int codes, and waitMilliseconds is passed through as given.
   */
  public long  setGlobalNetworkNotificationParam(NetworkStatus status, NetworkDirection direc, long waitMilliseconds){
      return NativeMediaSession.setGlobalNetworkNotificationParam(pMediaConnection, status.value(), direc.value(), waitMilliseconds);
  }
  
  //API for customer config
  public String getParameters(long handle) {
	  return NativeMediaSession.getParameters(pMediaConnection, handle);
  }
  
  /**
   * Pairs with getParameters: the same handle selects what is read or written, and input goes to
   * native as given.
   */
  public long setParameters(long handle, String input) {
	  return NativeMediaSession.setParameters(pMediaConnection, handle, input);
  }
  
  //API for MediaConfig
  public MediaConfig.GlobalConfig GetGlobalConfig() {
	  // Returns a new config object bound to this connection on each call. The audio, video and
	  // share variants below also take the handle passed in.
	  return new MediaConfig.GlobalConfig(this);
  }
  
  public MediaConfig.AudioConfig GetAudioConfig(long handle) {
	  return new MediaConfig.AudioConfig(this, handle);
  }
  
  public MediaConfig.VideoConfig GetVideoConfig(long handle) {
	  return new MediaConfig.VideoConfig(this, handle);
  }
  
  public MediaConfig.ShareConfig GetShareConfig(long handle) {
	  return new MediaConfig.ShareConfig(this, handle);
  }
  
  /* Subscribe a remote video stream with the given quality type
   */
  public int subscribe(int mid, MediaConfig.WmeSubscribePolicy policy, MediaTrack.VideoQualityType qualityType, int priority, int grouping, boolean duplicate, int csi) {
	  // Sends the policy and the quality type as their int codes, and returns the native int
	  // result.
	  return NativeMediaSession.subscribe(pMediaConnection, mid, policy.value(), qualityType.value(), priority, grouping, duplicate, csi);
  }

  public int subscribe(int mid, MediaConfig.WmeSubscribePolicy policy, int uMaxFS, int uMaxFPS, int uBitrate, int uMaxDPB, int uMaxMBPS, int priority, int grouping, boolean duplicate, int csi) {
      // Overload that passes explicit frame size, frame rate, bitrate, DPB and MBPS limits to
      // subscribe2 instead of a preset quality type.
      return NativeMediaSession.subscribe2(pMediaConnection, mid, policy.value(), uMaxFS, uMaxFPS, uBitrate, uMaxDPB, uMaxMBPS, priority, grouping, duplicate, csi);
  }

  public long unsubscribe(int mid, int vid) {
	  return NativeMediaSession.unsubscribe(pMediaConnection, mid, vid);
  }
  
  public long startMediaLogging(long interval) {
	  // The interval goes to native as given, and stopMediaLogging ends the same logging.
	  return NativeMediaSession.startMediaLogging(pMediaConnection, interval);
  }
  
  public long stopMediaLogging() {
	  return NativeMediaSession.stopMediaLogging(pMediaConnection);
  }
  
  public long   addObservedCSI(long lOtherParticipantCSI, String szUniqueID, MediaType mediaType){
    // The media type is sent as its int code, together with the other participant's CSI and the
    // unique ID string.
    return NativeMediaSession.addObservedCSI(pMediaConnection, lOtherParticipantCSI, szUniqueID, mediaType.value());
  }
  
  //API for Call ID
  public long getMediaConnectionCallID() {
	  return NativeMediaSession.getMediaConnectionCallID(pMediaConnection);
  }
  
  /**
   * Called only from the constructor, after the handle exists.
   */
  private void setDeviceInformation(float apiLevel, String vendorName){
	  NativeMediaSession.setDeviceInformation(pMediaConnection, apiLevel, vendorName);
  }
  
  public long startSDPRenegotiation()
  {
	  return NativeMediaSession.startSDPRenegotiation(pMediaConnection);
  }
  
  public enum SdpStatus{
	  Default(0),
	  OfferReceived(1),
	  OfferCreated(2),
	  Negotiated(3),
	  Error(10);      

	    private int value;
	    private static final Map<Integer, SdpStatus> intToTypeMap =
	      new HashMap<Integer, SdpStatus>();
	    
	    SdpStatus(int v){
	    	this.value = v;
	    }
	    
        public int value(){
            return this.value;
          }

        static {
            for (SdpStatus type : SdpStatus.values()) {
              intToTypeMap.put(type.value, type);
            }
          }

        /**
         * The fallback is Error (code 10), so a code with no constant reads the same as a reported
         * error.
         */
        public static SdpStatus of(int i) {
            SdpStatus type = intToTypeMap.get(i);
            if (type == null)
              return SdpStatus.Error;
            return type;
          }
	  }
  /**
   * Queries this connection's own handle. The long result is cut to int, and any code not listed
   * maps to Error, for example 5 -> Error.
   */
  public SdpStatus getSDPStatus(long hPeerConnection) {
	  long result = NativeMediaSession.getSDPStatus(pMediaConnection);
	  return SdpStatus.of((int)result);
  }
	  
 private String getVendorName(){
	  // Build.MODEL is the device model string, and it is sent as the vendor name.
	  String vendorName = Build.MODEL;
	  Log.i("MediaSession", "Vendor Name, value = " + vendorName);
	  return vendorName;
  }
  
  private float getAPILevel(){
	 // SDK_INT is widened to float on return, e.g. 30 -> 30.0f, to fit setDeviceInformation's
	 // float parameter.
	 int apiLevel = Build.VERSION.SDK_INT;
	 Log.i("MediaSession", "API Level, value = " + apiLevel);

	 return apiLevel;
  }
  
}
