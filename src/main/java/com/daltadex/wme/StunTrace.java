package com.daltadex.wme;

public class StunTrace {

    /**
     * Codes 0 to 3 map in order; any other code is reported as Success.
     */
    private WmeStunTraceResult getStunTraceResultEnum(int ret) {
        switch (ret) {
        case 0:
            return WmeStunTraceResult.WmeStunTrace_Success;
        case 1:
            return WmeStunTraceResult.WmeStunTrace_Timeout;
        case 2:
            return WmeStunTraceResult.WmeStunTrace_Unreachable;
        case 3:
            return WmeStunTraceResult.WmeStunTrace_ServerDown;
        default:
            return WmeStunTraceResult.WmeStunTrace_Success;
        }
    }

    /**
     * Registers this singleton with native code, which delivers results through OnResult.
     */
    public void setStunTraceSink (StunTraceSink sink) {
        stunTraceSink = sink;
        NativeMediaSession.setStunTraceSink(this);
    }

    /**
     * start a stun trace service.
     *
     * @param   sIPAddr STUN server IP
     *          uPort STUN server port
     *          bShowIP true show the IP of call subnet
     * @return long: -1 if no sink is set, otherwise the native result
     */
    public long startStunTrace(String sIPAddr, int uPort, boolean bShowIP) {
        // A trace is not started without a sink to receive its result.
        if (stunTraceSink == null) {
            return -1;
        }

        return NativeMediaSession.startStunTrace(sIPAddr, uPort, bShowIP);
    }

    /**
     * Called with results; forwards them to the sink set through setStunTraceSink.
     */
    public void OnResult(WmeStunTraceResult reason, String jsonRet, long callId) {
        stunTraceSink.OnResult(reason, jsonRet, callId);
    }

    /**
     * Single instance; the private constructor blocks any other.
     */
    public static final StunTrace INSTANCE = new StunTrace();

    private StunTrace(){
        super();
    }

    private StunTraceSink stunTraceSink;
}
