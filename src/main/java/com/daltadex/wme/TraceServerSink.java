/*
 * Receiver for the final and early trace results that TraceServer forwards.
 */
package com.daltadex.wme;

public interface TraceServerSink {
    void OnTraceServerResult( WmeStunTraceResult reason, String jsonRet );
    void OnTraceServerEarlyResult( WmeStunTraceResult reason, String jsonRet );
}
