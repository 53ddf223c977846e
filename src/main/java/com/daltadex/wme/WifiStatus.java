/*
 * Reports how the device reaches the network and, when Wi-Fi is connected, details of that link.
 * All lookups go through the Context held by NativeMediaSession, and a null context ends each
 * check early with a not-detected result. CheckReachableVia prefers a connected Wi-Fi network and
 * otherwise maps the telephony network type to a small code. GetWifiManager gates both Wi-Fi
 * queries: it yields a WifiManager only while Wi-Fi is connected. CheckCurrentWifiStat fills a
 * WifiStats from WifiInfo and uses NativeMediaSession helpers to turn RSSI and frequency into
 * strength, band and channel values.
 */
package com.daltadex.wme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class WifiStatus {
    
    private int mCheckStatus = NotDetected;
    /**
     * These are the codes CheckReachableVia returns. NotDetected (0xFF, 255) is returned when the
     * context is missing or the cellular type is not in the switch.
     */
    static final int NotReachable                 = 0;
    static final int ReachableViaWiFi            = 1;
    static final int ReachableVia3G           = 2;
    static final int ReachableViaEDGE            = 3;
    static final int ReachableVia2G               = 4;
    static final int ReachableViaBlueTooth        = 5;
    static final int ReachableViaModem            = 6;
    static final int ReachableViaPPP              = 7;
    static final int ReachableViaWWAN             = 8;
    static final int ReachableViaWIRE             = 9;
    static final int ReachableViaLTE             = 10;
    static final int ReachableVia3_5G             = 11;
    static final int NotDetected                  = 0xFF;
    
    static final int WIfiChBandNotDetected       = 0;
    static final int WifiChBand2GHz              = 1;
    static final int WifiChBand5Ghz              = 2;
    
    static final int WifiChBandUnknown           = 0xFF;
    
    /**
     * This is an inner, non-static class, so each instance belongs to a WifiStatus. The fields
     * keep 0 or null until CheckCurrentWifiStat fills them.
     */
    public class WifiStats {
        public int rssi = 0;
        public int strength = 0;
        public int linkRate = 0;
        public int centerFrequency = 0;
        public int frequency = 0;
        public int channelNumber = 0;
        public String bssid = null;
    };

    /**
     * A connected Wi-Fi network wins over cellular, so a phone on Wi-Fi with LTE also available
     * returns ReachableViaWiFi (1). Only without Wi-Fi is the telephony type mapped. For example,
     * HSPAP gives ReachableVia3_5G (11) and EDGE gives ReachableViaEDGE (3).
     */
    public int CheckReachableVia()
    {
       // This check runs before any system service is requested, because getSystemService is
       // called on the same context.
       if (NativeMediaSession.getContext() == null)
       {
         Log.d("WifiStatus", "CheckReachableVia, context is NULL");
         return NotDetected;
       }
       
       ConnectivityManager connManager = (ConnectivityManager)NativeMediaSession.getContext().getSystemService(NativeMediaSession.getContext().CONNECTIVITY_SERVICE);
       // getNetworkInfo returns null for TYPE_WIFI on devices without Wi-Fi; that is not connected.
       NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
       // A null state never equals CONNECTED, so a device without Wi-Fi falls through to the
       // cellular check.
       NetworkInfo.State wifi = wifiNetwork != null ? wifiNetwork.getState() : null;
       if(wifi == NetworkInfo.State.CONNECTED)
       {
           return ReachableViaWiFi;
       }
     
       // Only the reported network type is read here. It is not checked whether a data connection
       // is actually up on it.
       TelephonyManager telMgr = (TelephonyManager)NativeMediaSession.getContext().getSystemService(NativeMediaSession.getContext().TELEPHONY_SERVICE);  
       int networkType = telMgr.getNetworkType();  
       switch(networkType){
       case TelephonyManager.NETWORK_TYPE_GPRS:  
           return ReachableVia2G;  
       case TelephonyManager.NETWORK_TYPE_EDGE:  
           return ReachableViaEDGE;
       case TelephonyManager.NETWORK_TYPE_UMTS:  
           return ReachableVia3G;  
       case TelephonyManager.NETWORK_TYPE_CDMA:  
           return ReachableVia3G;  
       case TelephonyManager.NETWORK_TYPE_EVDO_0:  
           return ReachableVia3G;  
       case TelephonyManager.NETWORK_TYPE_EVDO_A:  
           return ReachableVia3G;  
       case TelephonyManager.NETWORK_TYPE_HSDPA:  
           return ReachableVia3_5G;  
       case TelephonyManager.NETWORK_TYPE_HSUPA:  
           return ReachableVia3_5G;  
       case TelephonyManager.NETWORK_TYPE_HSPA:  
           return ReachableVia3_5G;  
       case TelephonyManager.NETWORK_TYPE_IDEN:
           return ReachableVia2G;
       case TelephonyManager.NETWORK_TYPE_EVDO_B:  
           return ReachableVia3G;  
       case TelephonyManager.NETWORK_TYPE_LTE:  
           return ReachableViaLTE;
       case TelephonyManager.NETWORK_TYPE_EHRPD:  
           return ReachableVia3G;
       case TelephonyManager.NETWORK_TYPE_HSPAP:  
           return ReachableVia3_5G;
       // Types not listed, such as NETWORK_TYPE_UNKNOWN, are logged and reported as NotDetected.
       default:
           Log.v("WifiStatus", "CheckReachableVia, Unknown network type, networkType="+networkType);
           return NotDetected;
       }
    }
    
    /**
     * Returns null unless the context exists and Wi-Fi is connected. Both Wi-Fi queries below
     * depend on this, so neither reads connection info while Wi-Fi is down.
     */
    private WifiManager GetWifiManager()
    {
        if (NativeMediaSession.getContext() == null)
        {
          Log.d("WifiStatus", "GetWifiManager, context is NULL");
          return null;
        }
        
        ConnectivityManager connManager = (ConnectivityManager)NativeMediaSession.getContext().getSystemService(NativeMediaSession.getContext().CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo.State wifi = wifiNetwork != null ? wifiNetwork.getState() : null;
       
        if(wifi != NetworkInfo.State.CONNECTED)
        {
          return null;
        }
        
        return (WifiManager) NativeMediaSession.getContext().getSystemService(Context.WIFI_SERVICE);
    }
    
    /**
     * Returns the literal string NotDetected whenever no Wi-Fi manager, connection info or SSID is
     * available.
     */
    public String CheckCurrentSSID()
    {
        WifiManager wifiManager = GetWifiManager();

        if (wifiManager == null)
        {  
           Log.d("WifiStatus", "CheckCurrentSSID, Get WifiManager failed");
           return "NotDetected";
        }
        
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
           return "NotDetected";
        }
        else {
           // Android reports a named SSID wrapped in double quotes. Removing every quote turns
           // "MyNet" (with the quotes) into MyNet.
           return wifiInfo.getSSID().replace("\"", "");
        }
        
    }
    
    /**
     * Returns null when Wi-Fi is not connected or no connection info is available. Otherwise it
     * returns a fully filled WifiStats.
     */
    public WifiStats CheckCurrentWifiStat()
    {
        WifiManager wifiManager = GetWifiManager();
        
        if (wifiManager == null)
        {  
            Log.d("WifiStatus", "CheckCurrentWifiStat, Get WifiManager failed");
            return null;
        }
        
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            Log.d("WifiStatus", "CheckCurrentWifiStat, Get getConnectionInfo failed");
            return null;
        }

        String bssid;
        if (wifiInfo.getBSSID() != null) {
            // Quotes are stripped here as for the SSID. A missing BSSID is stored as the string
            // NotDetected.
            bssid = wifiInfo.getBSSID().replace("\"", "");
        }
        else {
            bssid = "NotDetected";
        }
        
        int centerFrequency = 0;
        // WifiInfo.getFrequency exists only from API 21 (Lollipop). On older devices
        // centerFrequency stays 0 and that 0 is passed to both conversions below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             centerFrequency = wifiInfo.getFrequency();
        }
        
        WifiStats pstats = new WifiStats();
        pstats.rssi = wifiInfo.getRssi();
        // The native helpers derive strength from the RSSI in dBm. frequency stores the result of
        // checkWifiChannelBand applied to the MHz value, while centerFrequency keeps the raw MHz.
        pstats.strength = NativeMediaSession.convertRssiToStrength(pstats.rssi);
        pstats.linkRate = wifiInfo.getLinkSpeed();
        pstats.centerFrequency = centerFrequency;
        pstats.frequency = NativeMediaSession.checkWifiChannelBand(pstats.centerFrequency);
        pstats.channelNumber = NativeMediaSession.convertFrequencyToChannel(centerFrequency);
        pstats.bssid = bssid;

        return pstats;
    }
  
}
