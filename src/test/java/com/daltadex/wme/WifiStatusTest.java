/*
 * Checks how WifiStatus reports the reachable network, the SSID and the wifi signal details, using
 * Robolectric shadows of the connectivity, wifi and telephony services. Each test initializes the
 * media API and hands the context to NativeMediaSession before asking MediaConnection for a
 * WifiStatus. The first test changes the wifi state in place and rereads the same status object,
 * so the status reads the services on each call.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiStatusTest {
    /**
     * Replaces the shadow connectivity service's wifi entry with one in the given state, with
     * subtype 0 and marked available.
     */
    private static void wifi(Context context, NetworkInfo.State state) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void reportsTheWifiOrElseTheCellularNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        MediaSessionAPI.init(context);
        NativeMediaSession.SetContext(context);
        wifi(context, NetworkInfo.State.CONNECTED);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        // An RSSI of -80 is expected to read as a strength of 40.
        shadowOf(info).setRssi(-80);
        // 2437 MHz lies in the 2.4 GHz band and is wifi channel 6, since (2437 - 2407) / 5 = 6.
        shadowOf(info).setFrequency(2437);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);

        WifiStatus status = MediaConnection.GetWifiStatus();
        assertEquals(WifiStatus.ReachableViaWiFi, status.CheckReachableVia());
        assertEquals("Office", status.CheckCurrentSSID());
        WifiStatus.WifiStats stats = status.CheckCurrentWifiStat();
        assertEquals(40, stats.strength);
        assertEquals(WifiStatus.WifiChBand2GHz, stats.frequency);
        assertEquals(6, stats.channelNumber);

        wifi(context, NetworkInfo.State.DISCONNECTED);
        // With wifi disconnected, the status falls back to the telephony network type, LTE here.
        // The SSID then reads NotDetected and the wifi stats are null.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(WifiStatus.ReachableViaLTE, status.CheckReachableVia());
        assertEquals("NotDetected", status.CheckCurrentSSID());
        assertNull(status.CheckCurrentWifiStat());
    }

    @Test
    public void aDeviceWithoutWifiFallsThroughToTheCellularNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        MediaSessionAPI.init(context);
        NativeMediaSession.SetContext(context);
        // With no wifi entry at all, the status still takes the cellular type rather than failing.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        WifiStatus status = MediaConnection.GetWifiStatus();
        assertEquals(WifiStatus.ReachableViaLTE, status.CheckReachableVia());
        assertEquals("NotDetected", status.CheckCurrentSSID());
        assertNull(status.CheckCurrentWifiStat());
    }
}
