/*
 * Checks how the proxy manager reacts to the JVM-wide default ProxySelector. It checks which
 * proxies make it ask a sink for credentials, and which STUN servers recorded by a trace it looks
 * up on reload. Each test swaps the process-wide default selector and puts the saved one back in a
 * finally block, because the selector and the manager singletons outlive a single test.
 */
package com.daltadex.wme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    @Test
    public void aListedProxyAsksForCredentialsUntilTheyAreStoredAndDirectAsksNone() {
        List<String> asked = new ArrayList<>();
        WmeProxyManager proxies = WmeProxyManager.INSTANCE;
        proxies.setProxyCredentialSink((addr, port, type) -> asked.add(addr + ":" + port + " " + type));
        proxies.setProxyUsernamePassword("", "");
        ProxySelector system = ProxySelector.getDefault();
        try {
            // A selector built from null yields direct connections, so a reload must ask for no
            // credentials.
            ProxySelector.setDefault(ProxySelector.of(null));
            proxies.reloadProxy();
            assertTrue(asked.isEmpty());
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 8080)));
            proxies.reloadProxy();
            assertEquals("[127.0.0.1:8080 HTTP]", asked.toString());
            // Storing credentials returns 0, and a further reload adds nothing, so the sink still
            // holds its one entry.
            assertEquals(0, proxies.setProxyUsernamePassword("bob", "secret"));
            proxies.reloadProxy();
            assertEquals(1, asked.size());
        } finally {
            ProxySelector.setDefault(system);
            // The sink is cleared so that later tests on the same singleton don't write into this
            // test's list.
            proxies.setProxyCredentialSink(null);
        }
    }

    @Test
    public void aStunServerTheTraceReportsInvalidIsNotLookedUp() {
        List<URI> looked = new ArrayList<>();
        ProxySelector system = ProxySelector.getDefault();
        try {
            // The selector records every URI it is asked about and answers NO_PROXY, so no proxy
            // work follows the lookup.
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) { looked.add(uri); return List.of(Proxy.NO_PROXY); }
                public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
            });
            // A trace without a sink is refused with -1, as TraceTest shows, so one is set before
            // the traces.
            StunTrace.INSTANCE.setStunTraceSink((reason, json, callId) -> { });
            StunTrace.INSTANCE.startStunTrace("127.0.0.1", 3478, false);
            StunTrace.INSTANCE.startStunTrace("bad host", 3478, false);
            WmeProxyManager.INSTANCE.reloadProxy();
            assertEquals("[http://127.0.0.1:3478/]", looked.toString());
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
