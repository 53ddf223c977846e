/*
 * Gives the app a single INSTANCE for starting, stopping and tuning trace-server runs in
 * NativeMediaSession, and for getting their results back. The control methods pass their arguments
 * straight to NativeMediaSession and return its long result unchanged. setTraceServerSink must run
 * before any result arrives: it stores the sink and registers this object with NativeMediaSession.
 * After that, OnTraceServerResult and OnEarlyTraceServerResult relay final and early results to
 * the stored sink.
 */
package com.daltadex.wme;

public class TraceServer {
    
    /**
     * Maps codes 0 to 6 to the enum constants in their declaration order, so 3 gives
     * WmeStunTrace_ServerDown. Any other code, such as 9 or -1, falls to the default branch and is
     * reported as WmeStunTrace_Success.
     */
    private WmeStunTraceResult getTraceServerResultEnum(int ret){
        switch(ret){
        case 0: return WmeStunTraceResult.WmeStunTrace_Success;
        case 1: return WmeStunTraceResult.WmeStunTrace_Timeout;
        case 2: return WmeStunTraceResult.WmeStunTrace_Unreachable;
        case 3: return WmeStunTraceResult.WmeStunTrace_ServerDown;
        case 4: return WmeStunTraceResult.WmeStunTrace_InternalUnreachable;
        case 5: return WmeStunTraceResult.WmeStunTrace_ExtUnreachable;
        case 6: return WmeStunTraceResult.WmeStunTrace_LocalNetworkChanged;
        default: return WmeStunTraceResult.WmeStunTrace_Success;
        }
    }
    
    private TraceServer(){}
    
    private TraceServerSink traceSink; 
    
    /**
     * The sink is stored before this object is registered natively. The registration passes this
     * TraceServer, not the sink, so results always come back through the On methods below.
     */
    public void setTraceServerSink(TraceServerSink sink){
        traceSink = sink;
        NativeMediaSession.setTraceServerSink(this);
    }
    
    public long  startTraceServer(String traceNodeList, int len) {
        return NativeMediaSession.startTraceServer(traceNodeList, len);
    }
    
    public long stopTraceServer() {
        return NativeMediaSession.stopTraceServer();
    }
    
    public long SetTraceServerOption(NativeMediaSession.TraceServerOptionMask option) {
        return NativeMediaSession.SetTraceServerOption(option.value());
    }
    
    public long isLastTraceServerUsable() {
        return NativeMediaSession.isLastTraceServerUsable();
    }
    
    public long setTraceServerPortRange(){
        // Uses the fixed bounds 52000 and 52199 and hands them to the same native call as the
        // two-argument overload.
        return NativeMediaSession.setTraceServerPortRange(52000, 52199);
    }
    
    public long setTraceServerPortRange(int portMin, int portMax){
        return NativeMediaSession.setTraceServerPortRange(portMin,portMax);
    }
    
    /**
     * traceSink is still null until setTraceServerSink runs, so a result delivered before then
     * throws NullPointerException here.
     */
    public void OnTraceServerResult( WmeStunTraceResult reason, String jsonRet ){
        traceSink.OnTraceServerResult(reason,jsonRet);
    }
    
    public void OnEarlyTraceServerResult( WmeStunTraceResult reason, String jsonRet ){
        traceSink.OnTraceServerEarlyResult(reason,jsonRet);
    }
    
    public static final TraceServer INSTANCE = new TraceServer();

}
