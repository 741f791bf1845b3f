package com.lanvonia.vpn.client.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;
import stubs.DnsServer;

@RunWith(RobolectricTestRunner.class)
public class ParallelDnsResolverTest {
    @After
    public void tearDown() {
        StandIns.stopAll();
    }

    /**
     * The login's DNS race over the four servers of the DNS prefs: the fastest usable (public)
     * answer wins; with none usable the system resolver answers.
     */
    @Test
    public void fastestUsableAnswerWinsElseTheSystemResolves() throws Exception {
        DnsServer slow = StandIns.startDns(400, "race.lanvonia.test", "100.128.0.1", ";", "localhost", "127.0.0.1");
        DnsServer fast = StandIns.startDns(50, "race.lanvonia.test", "100.128.0.2", ";", "localhost", "::1");
        DnsServer privateOnly = StandIns.startDns(0, "race.lanvonia.test", "10.0.0.1");
        DnsServer unknown = StandIns.startDns(0);
        StandIns.useDns(slow, fast, privateOnly, unknown);
        ApiServer api = StandIns.startApi();
        OkHttpClient client = ApiHolder.instance.httpClient;
        ParallelDnsResolver resolver = ApiHolder.instance.dnsResolver;

        // LoginQueueTimeout reads the CallState, so its call is set before the lookup.
        CallState state = new CallState();
        state.call = client.newCall(new Request.Builder().url(api.url()).build());
        List<InetAddress> won = new LoginResolver(resolver, new LoginQueueTimeout(state)).lookup("race.lanvonia.test");
        assertEquals(List.of(InetAddress.getByName("100.128.0.2")), won);

        int asked = unknown.queries.get();
        Request version = new Request.Builder().url(api.url().replace("127.0.0.1", "localhost") + "api/version").build();
        try (Response response = new LoginDns(client, resolver).newCall(version).execute()) {
            assertEquals(200, response.code());
        }
        assertTrue(unknown.queries.get() > asked);
    }
}
