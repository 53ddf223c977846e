/*
 * Wraps the proxies that the default ProxySelector chooses for an http URI built from a host and
 * port. Index-based accessors then expose each proxy as strings. getWmeProxyList builds the list
 * and the accessors read it by position. onProxyCredentialRequired hands credential requests to
 * WmeProxyManager.INSTANCE.
 */
package com.daltadex.wme;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class WmeProxyList {
    public List<Proxy> mProxyList;
    
    protected WmeProxyList(List<Proxy> list){
        mProxyList = list;
    }
    
    private static WmeProxyList getWmeProxyList(String destHostname, int port){
        URI destUri = null;
        try {
           destUri = new URI("http://" + destHostname + ":" + port + "/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return new WmeProxyList(ProxySelector.getDefault().select(destUri));
    }
    
    /**
     * Forwards to the manager singleton, which drops the request when no credential sink has been
     * set.
     */
    private static void onProxyCredentialRequired(String sProxy, int port, String sProxyType) {
        WmeProxyManager.INSTANCE.onProxyCredentialRequired(sProxy, port, sProxyType);
    }
    
    private int length(){
        Log.i("MediasessionJNI", "WmeProxyList, length=" + mProxyList.size());
        return mProxyList.size();
    }
    
    /**
     * An index at or past the end returns null, while a negative index reaches List.get and
     * throws. A proxy with an address yields host:port, for example h:8080, using getHostString so
     * no reverse lookup occurs. A proxy without an address, as for a DIRECT entry, yields an empty
     * string.
     */
    private String getAddressByIndex(int idx){
        if(idx >= mProxyList.size()){
            return null;
        }
        Log.i("ClickCall", "ProxyList, addr=" + mProxyList.get(idx).toString());
        String address = "";
        if(mProxyList.get(idx).address() != null) {
           address = ((InetSocketAddress)mProxyList.get(idx).address()).getHostString();
           int port = ((InetSocketAddress)mProxyList.get(idx).address()).getPort();
           return (address + ":" + port);
       }
        return address;
    }
    
    /**
     * Uses the same bounds rule as getAddressByIndex. The text is the Proxy.Type name, such as
     * DIRECT, HTTP or SOCKS.
     */
    private String getTypeByIndex(int idx){
        if(idx >= mProxyList.size()){
            return null;
        }
        return mProxyList.get(idx).type().toString();
    }
}
