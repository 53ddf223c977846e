/*
 * Callback told which proxy, by address, port and type, needs user credentials.
 */
package com.daltadex.wme;

public interface WmeProxyCredentialSink {
    void onProxyCredentialRequired(String sProxyAddr, int port, String sProxyType);
}
