/*
 * Callback that MediaProximity forwards each proximity result to.
 */
package com.daltadex.wme;

public interface MediaProximitySink {
    
    void OnMediaProximityResult(WmeProximityResult result);

}
