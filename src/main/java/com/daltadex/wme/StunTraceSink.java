/*
 * Receives STUN trace results that StunTrace.OnResult forwards.
 */
package com.daltadex.wme;

public interface StunTraceSink {
    public void OnResult (WmeStunTraceResult reason, String jsonRet, long callId);
}
