/*
 * Trace outcomes whose declaration order matches the codes 0 to 6 decoded in TraceServer.
 */
package com.daltadex.wme;

public enum WmeStunTraceResult {
    WmeStunTrace_Success,
    WmeStunTrace_Timeout,
    WmeStunTrace_Unreachable,
    WmeStunTrace_ServerDown,
    WmeStunTrace_InternalUnreachable,
    WmeStunTrace_ExtUnreachable,
    WmeStunTrace_LocalNetworkChanged
}
