/*
 * Checks the STUN trace and trace server singletons, which report through a sink as an enum reason
 * plus a JSON summary. It also checks their mapping of raw result codes. The sinks fill the shared
 * results list, and the tests read it by index, so the order of calls in each test decides which
 * entry is which.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    private final List<String> results = new ArrayList<>();

    @Test
    public void aStunTraceNeedsASinkAndReportsItsRequest() {
        StunTrace stun = StunTrace.INSTANCE;
        // Without a sink, a trace is refused with -1.
        stun.setStunTraceSink(null);
        assertEquals(-1, stun.startStunTrace("127.0.0.1", 3478, false));
        stun.setStunTraceSink((reason, json, callId) -> results.add(reason + " " + json));
        assertEquals(0, stun.startStunTrace("127.0.0.1", 3479, false));
        // The result is already in the sink when startStunTrace returns, because it is read right
        // after; localIp is empty here.
        assertEquals("WmeStunTrace_Success {\"server\":\"127.0.0.1\",\"port\":3479,\"valid\":true,\"localIp\":\"\"}",
                results.get(0));
        stun.startStunTrace("127.0.0.300", 3479, false);
        assertTrue(results.get(1).startsWith("WmeStunTrace_Unreachable "));
    }

    @Test
    public void aTraceServerRunReportsEarlyAndFinalResults() {
        TraceServer server = TraceServer.INSTANCE;
        server.setTraceServerSink(new TraceServerSink() {
            public void OnTraceServerResult(WmeStunTraceResult reason, String json) {
                results.add("final " + reason + " " + json);
            }
            public void OnTraceServerEarlyResult(WmeStunTraceResult reason, String json) {
                results.add("early " + reason + " " + json);
            }
        });
        // A port range whose start is above its end fails.
        assertTrue(WmeError.Failed(server.setTraceServerPortRange(6009, 6000)));
        assertEquals(0, server.setTraceServerPortRange(6000, 6009));
        server.SetTraceServerOption(NativeMediaSession.TraceServerOptionMask.WmeStunTrace_NoOption);
        // The nodes are space-separated host:port pairs. The early result lists only the first,
        // usable node, while the final one lists both and takes Unreachable from the out-of-range
        // second node.
        assertEquals(0, server.startTraceServer("127.0.0.1:7000 127.0.0.300:7001 127.0.0.1:7002", 2));
        assertEquals("early WmeStunTrace_Success {\"option\":0,\"ports\":[6000,6009],\"nodes\":"
                + "[{\"node\":\"127.0.0.1\",\"port\":7000,\"usable\":true}]}", results.get(0));
        assertEquals("final WmeStunTrace_Unreachable {\"option\":0,\"ports\":[6000,6009],\"nodes\":"
                + "[{\"node\":\"127.0.0.1\",\"port\":7000,\"usable\":true},"
                + "{\"node\":\"127.0.0.300\",\"port\":7001,\"usable\":false}]}", results.get(1));
        // After a run with an unreachable node, the last trace server counts as not usable.
        assertTrue(WmeError.Failed(server.isLastTraceServerUsable()));
        assertEquals(0, server.stopTraceServer());
        // A second stop fails, since no run is active.
        assertTrue(WmeError.Failed(server.stopTraceServer()));
    }

    @Test
    public void resultCodesPastEachListReadAsSuccess() throws Exception {
        // The enum mappers are private, so they are reached by reflection.
        Method stun = StunTrace.class.getDeclaredMethod("getStunTraceResultEnum", int.class);
        Method server = TraceServer.class.getDeclaredMethod("getTraceServerResultEnum", int.class);
        stun.setAccessible(true);
        server.setAccessible(true);
        // 3 is the last STUN code that has its own constant, and 6 the last trace server one. The
        // next code in each list maps to Success rather than throwing.
        assertEquals(WmeStunTraceResult.WmeStunTrace_ServerDown, stun.invoke(StunTrace.INSTANCE, 3));
        assertEquals(WmeStunTraceResult.WmeStunTrace_Success, stun.invoke(StunTrace.INSTANCE, 4));
        assertEquals(WmeStunTraceResult.WmeStunTrace_LocalNetworkChanged, server.invoke(TraceServer.INSTANCE, 6));
        assertEquals(WmeStunTraceResult.WmeStunTrace_Success, server.invoke(TraceServer.INSTANCE, 7));
    }
}
