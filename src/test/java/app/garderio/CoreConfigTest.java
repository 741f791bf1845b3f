/*
 * Robolectric tests of the core's JSON config handling: share links parsed into outbounds, the
 * Smart balancing config, the probe config, a load retried after an older core refuses it, and
 * sanitizing before loading. Small helpers parse text into a JsonObject, take the first element of
 * a named array and read string fields, which keeps most assertions to one line. Servers come from
 * ScanFixture's links wrapped by ScanFixture.proxy. ConfigBuilder, ProbeConfigBuilder and
 * CoreController are called statically, apart from one CoreController instance.
 */
package app.garderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.config.ProxyConfig;
import app.core.AppHelpers;
import app.probe.ScanFixture;
import app.storage.AppUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreConfigTest {
    /**
     * Throws when the text is not valid JSON or not an object, so malformed output fails the test
     * at once.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Throws when the array is missing or empty, so an absent section fails the test rather than
     * passing silently.
     */
    private static JsonObject first(JsonObject parent, String array) {
        return parent.getAsJsonArray(array).get(0).getAsJsonObject();
    }

    /**
     * Throws on a missing key, because get returns null; it is used only where the key must exist.
     */
    private static String str(JsonObject object, String key) {
        return object.get(key).getAsString();
    }

    @Test
    public void shareLinksOfEachKindBecomeOutbounds() {
        // The second argument becomes the outbound's tag.
        JsonObject vless = ConfigBuilder.parseShareLink(ScanFixture.VLESS, "a");
        assertEquals("a", str(vless, "tag"));
        // VLESS keeps its host, port and user id under settings.vnext[0], exactly as the fixture
        // link spells them.
        JsonObject vnext = first(vless.getAsJsonObject("settings"), "vnext");
        assertEquals("de1.lanvonia.test", str(vnext, "address"));
        assertEquals(443, vnext.get("port").getAsInt());
        assertEquals("7f3a9c2e-1b4d-4e8f-9a6b-2c5d8e1f4a7b", str(first(vnext, "users"), "id"));
        JsonObject stream = vless.getAsJsonObject("streamSettings");
        // Network, security and path are joined into one string, so a single assertion covers all
        // three; the link's %2Fws must come back decoded as /ws.
        assertEquals("ws tls /ws", str(stream, "network") + " " + str(stream, "security") + " " + str(stream.getAsJsonObject("wsSettings"), "path"));

        // The vmess link is base64 JSON; its port string 8443 must become a number, and net grpc
        // with type multi and path vm must become service name vm with multiMode true.
        JsonObject vmess = ConfigBuilder.parseShareLink(ScanFixture.VMESS, "b");
        assertEquals("vmess", str(vmess, "protocol"));
        assertEquals(8443, first(vmess.getAsJsonObject("settings"), "vnext").get("port").getAsInt());
        JsonObject grpc = vmess.getAsJsonObject("streamSettings").getAsJsonObject("grpcSettings");
        assertEquals("vm true", str(grpc, "serviceName") + " " + grpc.get("multiMode").getAsBoolean());

        // Trojan runs over TLS unless the link says otherwise.
        JsonObject trojan = ConfigBuilder.parseShareLink(ScanFixture.TROJAN, "c");
        // Trojan's password is the user part of the link, and it is placed under settings.servers.
        assertEquals("s3cret", str(first(trojan.getAsJsonObject("settings"), "servers"), "password"));
        // The fixture link carries only sni and no security parameter, so tls here comes from the
        // default.
        assertEquals("tls", str(trojan.getAsJsonObject("streamSettings"), "security"));

        // The shadowsocks user part is base64 of method:password; it must be split into method and
        // password, with host and port taken from after the @.
        JsonObject ss = first(ConfigBuilder.parseShareLink(ScanFixture.SS, "d").getAsJsonObject("settings"), "servers");
        assertEquals("chacha20-ietf-poly1305 p4ss jp2.lanvonia.test:8388", str(ss, "method") + " " + str(ss, "password") + " " + str(ss, "address") + ":" + ss.get("port").getAsInt());

        // WireGuard is not an Xray share link; the probe config builds its outbound.
        assertNull(ConfigBuilder.parseShareLink(ScanFixture.WIREGUARD, "e"));
        // The probe builder wraps the link with id and size 5; the built config's json text is
        // parsed and its first outbound is checked.
        JsonObject wireguard = first(json(ProbeConfigBuilder.build(ScanFixture.proxy(5, ScanFixture.WIREGUARD, 5), 1080).json), "outbounds");
        JsonObject settings = wireguard.getAsJsonObject("settings");
        assertEquals("wireguard", str(wireguard, "protocol"));
        // The endpoint joins the JSON's server and server_port, while the address and mtu come
        // from local_address and mtu.
        assertEquals("nl1.lanvonia.test:51820", str(first(settings, "peers"), "endpoint"));
        assertEquals("10.8.0.2/32 1420", settings.getAsJsonArray("address").get(0).getAsString() + " " + settings.get("mtu").getAsInt());

        // A link without a port, an unknown transport, reality without a public key, and a
        // WireGuard link without an IPv4 address give no outbound, so the probe's core never starts.
        assertNull(ConfigBuilder.parseShareLink("vless://7f3a9c2e@de1.lanvonia.test?type=ws", "f"));
        // type=quic is the transport that is not recognised here.
        assertNull(ConfigBuilder.parseShareLink("trojan://pw@jp1.lanvonia.test:443?type=quic", "g"));
        // security=reality comes with sni but with no public key parameter.
        assertNull(ConfigBuilder.parseShareLink("vless://7f3a9c2e@de1.lanvonia.test:443?security=reality&sni=de1.lanvonia.test", "h"));
        // The JSON's local_address holds only an IPv6 address.
        String noAddress = "wireguard://" + ScanFixture.b64("{\"server\":\"nl1.lanvonia.test\",\"server_port\":51820,\"local_address\":[\"fd00::2/128\"]}");
        // build still returns an object, but its json field is null.
        assertNull(ProbeConfigBuilder.build(ScanFixture.proxy(6, noAddress, 6), 1080).json);
        // start with a null config returns false, using Robolectric's application as the context.
        assertFalse(new CoreController().start(org.robolectric.RuntimeEnvironment.getApplication(), null));
    }

    /**
     * Collects one value per element, with - for elements that lack the key, so positions stay
     * aligned with the array.
     */
    private static List<String> tags(JsonArray array, String key) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            JsonObject item = array.get(i).getAsJsonObject();
            tags.add(item.has(key) ? str(item, key) : "-");
        }
        return tags;
    }

    @Test
    public void smartConfigBalancesTheUsableServers() {
        // Eight entries with sizes 10, 20, 30 (WireGuard), 40, 40, 0, a null slot and 80.
        ArrayList<ProxyConfig> servers = new ArrayList<>(Arrays.asList(
                ScanFixture.proxy(1, ScanFixture.VLESS, 10), ScanFixture.proxy(2, ScanFixture.VMESS, 20),
                ScanFixture.proxy(3, ScanFixture.WIREGUARD, 30), ScanFixture.proxy(4, ScanFixture.TROJAN, 40),
                ScanFixture.proxy(5, ScanFixture.SS, 40), ScanFixture.proxy(6, ScanFixture.SS, 0), null,
                ScanFixture.proxy(8, ScanFixture.SS, 80)));
        // The third argument is the DNS filtering switch, off here; the last flag is also false.
        BuiltConfig built = ConfigBuilder.buildSmartConfig(servers, 2080, false, false);
        // WireGuard gives no Xray outbound, a repeated size is one tag, size 0 is not in Smart mode.
        assertEquals(4, built.serverCount);
        // assertSame checks identity: the first usable entry in list order is returned itself.
        assertSame(servers.get(0), built.firstServer);
        JsonObject root = json(built.json);
        // Proxy tags follow the pattern smart-<country id>-proxy-<size>, in list order, and are
        // followed by the fixed direct, block, pending-balancer and DNS outbounds.
        assertEquals(Arrays.asList("smart-1-proxy-10", "smart-1-proxy-20", "smart-1-proxy-40", "smart-1-proxy-80",
                "direct", "block", "smart-balancer-pending", "dns-out"), tags(root.getAsJsonArray("outbounds"), "tag"));
        JsonObject balancer = first(root.getAsJsonObject("routing"), "balancers");
        JsonObject strategy = balancer.getAsJsonObject("strategy");
        // The balancer falls back to the first proxy and uses the healthyroundrobin strategy.
        assertEquals("smart-balancer-1 smart-1-proxy-10 healthyroundrobin", str(balancer, "tag") + " " + str(balancer, "fallbackTag") + " " + str(strategy, "type"));
        // active_size equals the four usable proxies, while expected is checked as 3 for this set.
        assertEquals(4, strategy.getAsJsonObject("settings").get("active_size").getAsInt());
        assertEquals(3, strategy.getAsJsonObject("settings").get("expected").getAsInt());
        // DNS rules first, QUIC blocked, the catch-all last.
        JsonArray rules = root.getAsJsonObject("routing").getAsJsonArray("rules");
        // The first rule has no outboundTag, so tags reports - for it.
        assertEquals(Arrays.asList("-", "dns-out", "block"), tags(rules, "outboundTag").subList(0, 3));
        // The last rule routes what is left to the balancer by balancerTag rather than by an
        // outbound tag.
        assertEquals("smart-balancer-1", str(rules.get(rules.size() - 1).getAsJsonObject(), "balancerTag"));

        // With DNS filtering everything not matched goes direct.
        JsonArray filtered = json(ConfigBuilder.buildSmartConfig(servers, 2080, true, false).json).getAsJsonObject("routing").getAsJsonArray("rules");
        // With filtering on, the third rule matches port 853, ahead of the final direct rule.
        assertEquals("853", str(filtered.get(2).getAsJsonObject(), "port"));
        assertEquals("direct", str(filtered.get(filtered.size() - 1).getAsJsonObject(), "outboundTag"));

        // A list whose only server is WireGuard yields null rather than a config with no proxies.
        assertNull(ConfigBuilder.buildSmartConfig(new ArrayList<>(Arrays.asList(ScanFixture.proxy(3, ScanFixture.WIREGUARD, 30))), 2080, false, false));
    }

    @Test
    public void probeConfigAddsTheHealthProbeInboundAheadOfTheRules() {
        ArrayList<ProxyConfig> servers = new ArrayList<>(Arrays.asList(
                ScanFixture.proxy(1, ScanFixture.VLESS, 10), ScanFixture.proxy(4, ScanFixture.TROJAN, 40)));
        // The probe builder takes only the list, with no port or flags.
        JsonObject root = json(ConfigBuilder.buildProbeConfig(servers).json);
        JsonArray inbounds = root.getAsJsonArray("inbounds");
        assertEquals(Arrays.asList("socks", "server-health-probe"), tags(inbounds, "tag"));
        // The health-probe inbound comes after socks and listens on 2081.
        assertEquals(2081, inbounds.get(1).getAsJsonObject().get("port").getAsInt());
        JsonObject rule = first(root.getAsJsonObject("routing"), "rules");
        // The first routing rule sends probe-inbound traffic to the balancer, before any later
        // rule can match it.
        assertEquals("server-health-probe smart-balancer-1", rule.getAsJsonArray("inboundTag").get(0).getAsString() + " " + str(rule, "balancerTag"));

        // The user's DNS filtering switch picks the filtering rules.
        AppUtils.putBoolean(AppHelpers.loginKey("dns_filtering_enable"), true);
        JsonArray rules = json(ConfigBuilder.buildProbeConfig(servers).json).getAsJsonObject("routing").getAsJsonArray("rules");
        // As in the Smart config, filtering ends the rules with a direct catch-all.
        assertEquals("direct", str(rules.get(rules.size() - 1).getAsJsonObject(), "outboundTag"));

        // No server the core can take: no config.
        assertNull(ConfigBuilder.buildProbeConfig(new ArrayList<>(Arrays.asList(ScanFixture.proxy(3, ScanFixture.WIREGUARD, 30)))));
    }

    /** Loads configs like a core built without round-robin balancing. */
    public static final class OldCore {
        /**
         * Configs accepted, in order; the tests count them to tell whether a retry loaded
         * anything.
         */
        public final List<String> loaded = new ArrayList<>();

        public void loadConfig(String config) {
            // A config containing broken fails with a different error, which must not start a
            // retry.
            if (config.contains("broken")) throw new IllegalArgumentException("invalid config");
            // The check looks for the quoted word, so roundrobin has to appear as a JSON string
            // for the refusal to fire.
            if (config.contains("\"roundrobin\"")) throw new IllegalStateException("app/router: unknown balancing strategy: roundrobin");
            loaded.add(config);
        }
    }

    @Test
    public void roundrobinRefusalIsRetriedOnceWithLeastLoad() throws Exception {
        OldCore core = new OldCore();
        // loadConfig is invoked by reflection, so OldCore's exceptions reach the caller wrapped in
        // InvocationTargetException.
        java.lang.reflect.Method load = OldCore.class.getMethod("loadConfig", String.class);
        // The first call is refused for roundrobin; the strategy is then rewritten to leastLoad
        // and the second call loads.
        CoreController.loadConfig(core, load, "{\"routing\":{\"balancers\":[{\"tag\":\"b\",\"strategy\":{\"type\":\"roundrobin\"}}]}}");
        // Exactly one config was loaded, and it is the rewritten one.
        assertEquals(1, core.loaded.size());
        assertEquals("leastLoad", str(first(json(core.loaded.get(0)).getAsJsonObject("routing"), "balancers").getAsJsonObject("strategy"), "type"));

        // Nothing to rewrite, or another error: the first failure stands.
        for (String config : new String[]{"{\"remarks\":\"roundrobin\"}", "{\"remarks\":\"broken\"}"}) {
            try {
                CoreController.loadConfig(core, load, config);
                // Getting here means the error was swallowed, which fails the test.
                fail(config);
            } catch (InvocationTargetException expected) {
                // The count stays at 1, so neither config was loaded by a retry.
                assertEquals(1, core.loaded.size());
            }
        }
    }

    @Test
    public void sanitizeConfigAddsStatsAndResolvesServerHostsDirectly() {
        // The input has debug logging, a socks inbound on 2080, an upper-case host name, an IPv4
        // address, a bracketed IPv6 address and a second host name.
        String config = "{\"log\":{\"loglevel\":\"debug\"},\"inbounds\":[{\"tag\":\"socks\",\"port\":2080}],"
                + "\"outbounds\":[{\"settings\":{\"vnext\":[{\"address\":\"DE1.lanvonia.test\"}]}},"
                + "{\"settings\":{\"servers\":[{\"address\":\"10.0.0.7\"},{\"address\":\"[::1]\"},{\"address\":\"jp1.lanvonia.test\"}]}}],"
                + "\"routing\":{\"rules\":[{\"type\":\"field\",\"outboundTag\":\"direct\"}]}}";
        JsonObject root = json(CoreController.sanitizeConfig(config));
        // The input's debug level becomes none.
        assertEquals("none", str(root.getAsJsonObject("log"), "loglevel"));
        assertTrue(root.get("stats").isJsonObject());
        // The socks inbound is given a new tag.
        assertEquals("lanvonia-local-socks", str(first(root, "inbounds"), "tag"));
        // Only host names are resolved, by the dns-direct server that leaves through "direct".
        JsonArray servers = root.getAsJsonObject("dns").getAsJsonArray("servers");
        // The first DNS server has no tag; the second one, dns-direct, is added by sanitizing.
        assertEquals(Arrays.asList("-", "dns-direct"), tags(servers, "tag"));
        assertEquals("[\"full:de1.lanvonia.test\",\"full:jp1.lanvonia.test\"]", servers.get(1).getAsJsonObject().get("domains").toString());
        JsonArray rules = root.getAsJsonObject("routing").getAsJsonArray("rules");
        // Two rules go ahead of the input's own direct rule: DNS traffic to dns-out, then traffic
        // from the dns-direct inbound to direct.
        assertEquals(Arrays.asList("dns-out", "direct", "direct"), tags(rules, "outboundTag"));
        assertEquals("dns-direct", rules.get(1).getAsJsonObject().getAsJsonArray("inboundTag").get(0).getAsString());

        // A second pass adds nothing; without host names DNS is left alone.
        assertEquals(root, json(CoreController.sanitizeConfig(root.toString())));
        JsonObject bare = json(CoreController.sanitizeConfig("{\"outbounds\":[{\"settings\":{\"address\":\"127.0.0.1\"}}]}"));
        assertFalse(bare.has("dns"));
        assertEquals(1, bare.getAsJsonObject("routing").getAsJsonArray("rules").size());
        // Empty text gives null rather than an exception.
        assertNull(CoreController.sanitizeConfig(""));
    }
}
