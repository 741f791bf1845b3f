/*
 * parse routes each link by scheme: base64 vmess goes to parseVmessJson, ss and shadowsocks go to
 * parseShadowsocks, and vless, trojan and URI-form vmess are read through a query map.
 * parseVmessJson copies its JSON fields into the same query keys, so stream builds the transport
 * and its TLS or reality security the same way for both link forms. A missing host, port or user,
 * or a transport that stream does not know, gives null for the whole link, so a returned bean
 * always has both settings and streamSettings.
 */
package bean;

import android.net.Uri;

import app.config.ShareLinkJson;
import app.core.UrlUtils;

import codec.Base64Decoder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.lanvonia.vpn.client.Xray.OutboundSettings.OutboundSettings;
import com.lanvonia.vpn.client.Xray.OutboundSettings.ShadowsocksSettings;
import com.lanvonia.vpn.client.Xray.OutboundSettings.TrojanSettings;
import com.lanvonia.vpn.client.Xray.OutboundSettings.VlessSettings;
import com.lanvonia.vpn.client.Xray.OutboundSettings.VmessSettings;
import com.lanvonia.vpn.client.Xray.Streams.GrpcStream;
import com.lanvonia.vpn.client.Xray.Streams.HttpUpgradeStream;
import com.lanvonia.vpn.client.Xray.Streams.KcpStream;
import com.lanvonia.vpn.client.Xray.Streams.RealitySettings;
import com.lanvonia.vpn.client.Xray.Streams.SplitHttpStream;
import com.lanvonia.vpn.client.Xray.Streams.StreamSettings;
import com.lanvonia.vpn.client.Xray.Streams.TcpStream;
import com.lanvonia.vpn.client.Xray.Streams.TlsSettings;
import com.lanvonia.vpn.client.Xray.Streams.WsStream;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One Xray outbound as parsed from a vless://, vmess://, trojan:// or ss:// share link; Gson turns
 * it into the outbound JSON. The query keys are the common share-link ones (type, security, sni,
 * fp, alpn, pbk, sid, spx, path, host, serviceName, mode, headerType, seed, extra...); vmess links
 * carry the same values as base64 JSON (ShareLinkJson).
 */
public class ProxyBean {
    /**
     * None of these parsers fills this field; it is left null here.
     */
    @SerializedName("tag")
    public String tag;

    @SerializedName("protocol")
    public String protocol;

    /**
     * The concrete class follows protocol: vless, vmess, trojan or shadowsocks settings.
     */
    @SerializedName("settings")
    public OutboundSettings settings;

    @SerializedName("streamSettings")
    public StreamSettings streamSettings;

    /** link is the share link without its #name, uri the same parsed. Null when it is unusable. */
    public static ProxyBean parse(String link, Uri uri) {
        if (link == null || uri == null || uri.getScheme() == null) return null;
        // Lower-casing with Locale.US makes "VLESS" match without any locale-specific case
        // mapping.
        String scheme = uri.getScheme().toLowerCase(Locale.US);
        if ("vmess".equals(scheme)) {
            // indexOf(':') + 3 skips the "://" after the scheme, so only the body is decoded.
            byte[] json = new Base64Decoder().decode(link.substring(link.indexOf(':') + 3).trim().getBytes(StandardCharsets.UTF_8));
            // vmess links also come in the plain URI form, which is read like vless.
            if (json.length > 0) return parseVmessJson(new String(json, StandardCharsets.UTF_8));
        }
        if ("ss".equals(scheme) || "shadowsocks".equals(scheme)) return parseShadowsocks(link, uri);
        // The userinfo is the UUID for vless and vmess and the password for trojan. getPort gives
        // -1 when the port is absent, so a link without a port is rejected.
        String host = host(uri);
        Map<String, String> query = UrlUtils.parseQuery(uri.getEncodedQuery(), true);
        String user = uri.getUserInfo();
        if (host == null || uri.getPort() <= 0 || query == null || user == null || user.isEmpty()) return null;
        ProxyBean bean = new ProxyBean();
        // On success protocol is the lower-cased scheme, so it is exactly vless, vmess or trojan.
        bean.protocol = scheme;
        switch (scheme) {
            case "vless":
                bean.settings = new VlessSettings(uri.getPort(), host, user, query.get("encryption"), query.get("flow"));
                break;
            case "vmess":
                bean.settings = new VmessSettings(host, uri.getPort(), user, orDefault(query.get("encryption"), "auto"));
                break;
            case "trojan":
                bean.settings = new TrojanSettings(uri.getPort(), host, user);
                // Trojan runs over TLS unless the link says otherwise.
                if (isBlank(query.get("security"))) query.put("security", "tls");
                break;
            // Any other scheme reaching this point, for example http, is not an outbound this
            // class builds.
            default:
                return null;
        }
        // A transport that stream does not know makes the whole link unusable.
        bean.streamSettings = stream(query, host);
        return bean.streamSettings == null ? null : bean;
    }

    public static ProxyBean parseVmessJson(String json) {
        ShareLinkJson link = new Gson().fromJson(json, ShareLinkJson.class);
        if (link == null || isBlank(link.address) || isBlank(link.uuid)) return null;
        int port;
        // A missing port arrives as null; the NullPointerException from trim is caught together
        // with the format error, so both return null. A port of "443 " trims to 443.
        try {
            port = Integer.parseInt(link.port.trim());
        } catch (RuntimeException e) {
            return null;
        }
        if (port <= 0) return null;
        Map<String, String> query = new LinkedHashMap<>();
        String network = orDefault(link.network, "tcp").toLowerCase(Locale.US);
        query.put("type", network);
        // Null values are stored too; stream reads them through isBlank and orDefault, exactly as
        // if the key were absent.
        query.put("host", link.host);
        // grpc keeps its service name in path and its mode in type; kcp its seed in path.
        query.put("grpc".equals(network) ? "serviceName" : "kcp".equals(network) ? "seed" : "path", link.path);
        query.put("grpc".equals(network) ? "mode" : "headerType", link.headerType);
        // The JSON tls field becomes security, so "tls" or "reality" there selects the stream
        // security, and a blank value means none.
        query.put("security", link.tls);
        query.put("sni", link.sni);
        query.put("alpn", link.alpn);
        query.put("fp", link.fingerprint);
        query.put("pcs", link.pcs);
        query.put("pcn", link.pcn);
        query.put("extra", link.extra);
        // The primary padding field takes priority; the alternate one is used only when the
        // primary is blank.
        query.put("xPaddingBytes", isBlank(link.xPaddingBytes) ? link.xPaddingBytesAlt : link.xPaddingBytes);
        query.put("xPaddingPlacement", link.xPaddingPlacement);
        query.put("xPaddingObfsMode", link.xPaddingObfsMode ? "true" : null);
        query.put("scMaxEachPostBytes", link.scMaxEachPostBytes);
        ProxyBean bean = new ProxyBean();
        bean.protocol = "vmess";
        // Address and UUID are trimmed here, after they were checked for blankness above.
        bean.settings = new VmessSettings(link.address.trim(), port, link.uuid.trim(), orDefault(link.security, "auto"));
        bean.streamSettings = stream(query, link.address.trim());
        return bean.streamSettings == null ? null : bean;
    }

    /** SIP002 (ss://base64(method:password)@host:port or plain method:password) and the old ss://base64(all). */
    public static ProxyBean parseShadowsocks(String link, Uri uri) {
        // The SIP002 form is tried first from the parsed uri. If the host, the port or the
        // userinfo is missing, the whole body is read as the old all-base64 form.
        String host = host(uri);
        int port = uri.getPort();
        String credentials = uri.getUserInfo();
        if (host == null || port <= 0 || credentials == null) {
            String body = new String(new Base64Decoder().decode(link.substring(link.indexOf(':') + 3).trim()
                    .getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            int at = body.lastIndexOf('@');
            int colon = body.lastIndexOf(':');
            // No '@', nothing before it, or no ':' after it, which means no port, rejects the
            // link.
            if (at <= 0 || colon <= at) return null;
            credentials = body.substring(0, at);
            host = body.substring(at + 1, colon);
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            try {
                port = Integer.parseInt(body.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (credentials.indexOf(':') < 0) {
            // Userinfo without a colon is read as base64 of method:password.
            credentials = new String(new Base64Decoder().decode(credentials.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        }
        // The split is at the first colon: the method comes before it and the password after it,
        // so the password may itself contain colons.
        int split = credentials.indexOf(':');
        if (split <= 0 || isBlank(host) || port <= 0 || port > 65535) return null;
        ProxyBean bean = new ProxyBean();
        bean.protocol = "shadowsocks";
        bean.settings = new ShadowsocksSettings(host, port, credentials.substring(0, split), credentials.substring(split + 1), null, 0);
        // Shadowsocks always gets a plain TcpStream here, with no security set.
        bean.streamSettings = new TcpStream();
        return bean;
    }

    /** The transport and its security; null for a transport this core does not have. */
    public static StreamSettings stream(Map<String, String> query, String host) {
        String path = query.get("path");
        String hostHeader = query.get("host");
        StreamSettings stream;
        // A missing or blank type means tcp, and matching ignores case.
        switch (orDefault(query.get("type"), "tcp").toLowerCase(Locale.US)) {
            case "tcp":
            case "raw":
                // Only the http header type gets a request path and Host header; the path defaults
                // to "/". Any other header type gives a bare TcpStream.
                stream = "http".equalsIgnoreCase(query.get("headerType"))
                        ? new TcpStream(orDefault(path, "/"), hostHeader) : new TcpStream();
                break;
            case "ws":
                stream = new WsStream(path, hostHeader);
                break;
            case "grpc":
                String mode = query.get("mode");
                stream = new GrpcStream(query.get("serviceName"),
                        "multi".equalsIgnoreCase(mode) ? Boolean.TRUE : "gun".equalsIgnoreCase(mode) ? Boolean.FALSE : null);
                break;
            case "kcp":
            case "mkcp":
                // headerType defaults to "none".
                stream = new KcpStream(orDefault(query.get("headerType"), "none"), query.get("seed"));
                break;
            case "httpupgrade":
                stream = new HttpUpgradeStream(path, hostHeader);
                break;
            case "splithttp":
            case "xhttp":
                SplitHttpStream split = new SplitHttpStream(path, hostHeader, query.get("mode"));
                split.setExtra(query.get("extra"));
                // The camel-case key wins; the snake-case spelling is used only when that key is
                // blank.
                split.setXPaddingBytes(isBlank(query.get("xPaddingBytes")) ? query.get("x_padding_bytes") : query.get("xPaddingBytes"));
                // extra was set first, so these keys are added to it, and with Gson's addProperty
                // a query value replaces a member of the same name. Blank values are skipped.
                for (String key : new String[]{"xPaddingPlacement", "xPaddingObfsMode", "scMaxEachPostBytes"}) {
                    if (!isBlank(query.get(key))) split.splithttpSettings.getExtra().addProperty(key, query.get(key));
                }
                stream = split;
                break;
            default:
                return null;
        }
        // Only tls and reality are applied; any other value, including the default "none", leaves
        // the stream without security.
        String security = orDefault(query.get("security"), "none").toLowerCase(Locale.US);
        // sni is preferred; peer is used only when sni is blank.
        String serverName = isBlank(query.get("sni")) ? query.get("peer") : query.get("sni");
        if ("tls".equals(security)) {
            // With no sni or peer, the connection host serves as the TLS server name.
            TlsSettings tls = new TlsSettings(isBlank(serverName) ? host : serverName);
            tls.fingerprint = query.get("fp");
            tls.setAlpn(query.get("alpn"));
            // Only "1" or "true", in any case, sets allowInsecure; otherwise the field is left
            // untouched.
            if ("1".equals(query.get("allowInsecure")) || "true".equalsIgnoreCase(query.get("allowInsecure"))) {
                tls.allowInsecure = Boolean.TRUE;
            }
            tls.setPinnedPeerCertSha256(query.get("pcs"));
            tls.verifyPeerCertByName = query.get("pcn");
            stream.security = "tls";
            stream.tlsSettings = tls;
        } else if ("reality".equals(security)) {
            RealitySettings reality = new RealitySettings();
            reality.fingerprint = query.get("fp");
            // Unlike TLS, this serverName does not fall back to the host and may stay null.
            reality.serverName = serverName;
            // The public key goes under "password"; ConfigBuilder.validateReality moves it.
            reality.password = query.get("pbk");
            reality.shortId = query.get("sid");
            reality.spiderX = query.get("spx");
            reality.mldsa65Verify = query.get("pqv");
            stream.security = "reality";
            stream.realitySettings = reality;
        }
        return stream;
    }

    /**
     * A bracketed IPv6 host such as "[::1]" is returned as "::1", and a blank host becomes null.
     */
    public static String host(Uri uri) {
        String host = uri.getHost();
        if (host != null && host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        return isBlank(host) ? null : host;
    }

    public static boolean isBlank(String value) {
        // Whitespace counts as blank, so "  " is treated like null.
        return value == null || value.trim().isEmpty();
    }

    public static String orDefault(String value, String fallback) {
        // Example: orDefault("  ", "tcp") gives "tcp".
        return isBlank(value) ? fallback : value;
    }
}
