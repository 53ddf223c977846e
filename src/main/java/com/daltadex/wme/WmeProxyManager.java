package com.daltadex.wme;

public class WmeProxyManager {
    private WmeProxyManager(){}
    
    public static final WmeProxyManager INSTANCE = new WmeProxyManager();
    
    private WmeProxyCredentialSink mSink = null;
    
    /**
     * set the sink to call back when proxy requires user credentials
     * 
     * @param sink sink instance which must implements {@code WmeProxyCredentialSink}
     */
    public void setProxyCredentialSink(WmeProxyCredentialSink sink) {
        // Passing null stops credential callbacks, which are then dropped without notice.
        mSink = sink;
    }
    
    /**
     * Dropped when no sink is set.
     */
    void onProxyCredentialRequired(String sProxyAddr, int port, String sProxyType) {
        if (mSink != null) {
            mSink.onProxyCredentialRequired(sProxyAddr, port, sProxyType);
        }
    }

    /**
     * provide user name & password for the proxy
     * 
     * @param sUserName user name
     * @param sPassword password
     * @return result code from the native layer
     */
    public int setProxyUsernamePassword(String sUserName, String sPassword){
        return NativeMediaSession.setProxyUsernamePassword(sUserName, sPassword);
    }
    
    /**
     * reload proxy even if there is no triggered event on system proxy configuration
     */
    public void reloadProxy(){
        NativeMediaSession.reloadProxy();
    }
}
