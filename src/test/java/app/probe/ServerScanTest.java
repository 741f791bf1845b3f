/*
 * Drives the country refresher through a full scan cycle on the fastest server group and checks
 * what each probe stores. Per country that is the saved winner and its ping and the
 * comma-separated ids of servers that failed, plus the global winner and ping. scan() is the
 * shared path: it hands the group to the refresher, runs until the cycle stops with a finished
 * probe, and returns that probe. The two tests differ only in whether the test URL answers.
 */
package app.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.callbacks.MultiDispatcher;
import app.garderio.ErrorFormatter;
import app.messaging.CacheEntry;
import app.model.ServerGroup;
import app.storage.AppUtils;

import com.lanvonia.vpn.client.Api.MeasuredValue;
import com.lanvonia.vpn.client.App;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import probe.ProbeSession;

@RunWith(RobolectricTestRunner.class)
public class ServerScanTest {
    private final CountryRefresher refresher = CountryRefresher.INSTANCE;

    @Before
    public void logIn() {
        // INSTANCE is shared, so reset clears any cycle state before this test's login.
        refresher.reset();
        ScanFixture.logIn();
    }

    /** As MainActivity.updateSelectedCountry hands the group to the refresher; runs until the cycle's last session. */
    private ProbeSession scan() throws Exception {
        MultiDispatcher session = App.createSession();
        ServerGroup group = session.selectFastestGroup();
        assertTrue(refresher.applySelection(RuntimeEnvironment.getApplication(), CountryRefresher.buildSelection(group.servers, group.id)));
        // All three conditions are needed: the cycle has stopped, and its last session exists and
        // has finished, so the probe returned is complete.
        assertTrue(ScanFixture.idleUntil(() -> !refresher.cycling && refresher.runningProbe != null && refresher.runningProbe.finished));
        return refresher.runningProbe;
    }

    /**
     * Null when nothing was stored for the country. An empty string means every probed server
     * answered; otherwise the ids are joined with commas, as probeWhoseTestUrlDoesNotAnswerFails
     * splits them.
     */
    private static String failedIds(long country) {
        return AppUtils.getString3(ErrorFormatter.prefKey("country_" + country + "_failed_ids"), null);
    }

    @Test
    public void scanProbesEachServerThroughTheCoreAndRanksTheFastest() throws Exception {
        // Stopped in the finally block, so the port is freed even when an assertion fails.
        HttpServer testUrl = ScanFixture.serveTestUrl();
        try {
            Map<Long, ProbeResult> shown = scan().bestResultsByCountry();
            // servers[i] lists the server ids of countries[i]; each country's saved winner must be
            // one of them.
            String[][] servers = {{"101", "102"}, {"201", "202"}, {"301"}};
            long[] countries = {10, 20, 30};
            MeasuredValue fastest = null;
            Map<String, Long> winners = new java.util.HashMap<>();
            for (int i = 0; i < countries.length; i++) {
                // Every server of the country answered through its own core, none failed.
                assertEquals("", failedIds(countries[i]));
                // The looked-up value is the stored winner: its value holds the server id and its
                // amount the ping, which must be positive.
                MeasuredValue saved = (MeasuredValue) ErrorFormatter.lookup(countries[i], null, null).value;
                assertTrue(Arrays.asList(servers[i]).contains((String) saved.value));
                assertTrue(saved.amount > 0);
                assertEquals(saved.value, shown.get(countries[i]).server.id);
                // Keeps the lowest saved ping. winners maps each country's winning id to its ping,
                // so any winner tied at that ping can be the global one.
                if (fastest == null || saved.amount < fastest.amount) fastest = saved;
                winners.put((String) saved.value, saved.amount);
            }
            // Loopback pings can tie: the global result is a winner with the lowest ping.
            assertEquals(fastest.amount, AppUtils.getLong2(ErrorFormatter.prefKey("global_ping"), -1L));
            assertEquals(Long.valueOf(fastest.amount), winners.get(AppUtils.getString3(ErrorFormatter.prefKey("global_id"), null)));

            // A server listed under two countries gives each of them its result.
            ProbeSession twice = new ProbeSession(RuntimeEnvironment.getApplication(), AppUtils.getString3("test_url", null),
                    new ArrayList<>(Arrays.asList(ScanFixture.proxy(1, 5, ScanFixture.VLESS, 5), ScanFixture.proxy(2, 5, ScanFixture.VLESS, 5))), -1L, true, false);
            // Built directly rather than through scan(), so it is waited on by its own finished
            // flag and not the refresher's.
            assertTrue(ScanFixture.idleUntil(() -> twice.finished));
            // The result map keeps one key per country, so the shared server is not collapsed into
            // a single entry.
            assertEquals(new HashSet<>(Arrays.asList(1L, 2L)), twice.bestResultsByCountry().keySet());
        } finally {
            testUrl.stop(0);
        }
    }

    @Test
    public void probeWhoseTestUrlDoesNotAnswerFails() throws Exception {
        ScanFixture.pointTestUrlAtClosedPort();
        // With nothing answering, no country has a best result, and the lookup keeps neither a
        // value nor an error.
        assertTrue(scan().bestResultsByCountry().isEmpty());
        for (long country : new long[]{10, 20, 30}) {
            CacheEntry stored = ErrorFormatter.lookup(country, null, null);
            assertNull(stored.error);
            assertNull(stored.value);
        }
        // Compared as sets, since the order of ids in the stored list is not checked.
        assertEquals(new HashSet<>(Arrays.asList("201", "202")), new HashSet<>(Arrays.asList(failedIds(20).split(","))));
        assertEquals("301", failedIds(30));
        // No country won, so no global id is written.
        assertNull(AppUtils.getString3(ErrorFormatter.prefKey("global_id"), null));
    }
}
