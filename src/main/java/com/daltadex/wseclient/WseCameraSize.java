/*
 * Mutable holder for one capture resolution. The constructor takes the width first.
 */
package com.daltadex.wseclient;

public class WseCameraSize {
    public int height;
    public int width;
    
    public WseCameraSize(int w, int h){
        height = h;
        width = w;
    }
}
