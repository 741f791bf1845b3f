/*
 * Builds a flat proxy description from a ServerEntry and one of its ServerEndpoint records,
 * copying the endpoint's id, link and name and the entry's name and id. protocolType then picks an
 * engine for the link: first by URI scheme prefix, then by the query's type parameter, and
 * otherwise by the core-derived type fixed in the constructor. The decode methods return
 * URL-decoded copies of name and link and leave the fields unchanged.
 */
package app.config;

import com.google.gson.Gson;

import app.model.ServerEntry;

import app.model.ServerEndpoint;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import app.core.UrlUtils;

import util.Flags;

public final class ProxyConfig {
    final public String link;
    final public String name;
    public final int type;
    public String id;
    final public long sizeBytes;
    final public long countryId;
    final public Boolean allowInsecure;
    final public String source;

    public ProxyConfig(ServerEntry source, ServerEndpoint endpoint) {
        this.id = endpoint.getId();
        // The endpoint size is kept only when Flags.isEnabled accepts both the source kind and the
        // endpoint kind; otherwise sizeBytes is 0.
        long sizeBytes = Flags.isEnabled(source.kind)
                && Flags.isEnabled(endpoint.kind) ? endpoint.size : 0l;
        this.sizeBytes = sizeBytes;
        this.link = endpoint.link;
        // A core of "xray" in any letter case gives 1; any other value, including null, gives 2.
        this.type = "xray".equalsIgnoreCase(endpoint.core) ? 1 : 2;
        this.name = endpoint.name;
        // True only when the endpoint flag is exactly 1; any other value gives false.
        this.allowInsecure = endpoint.allowInsecure == 1;
        this.source = source.name;
        this.countryId = source.id;
    }

    // 3 for slipstream links, 2 for sing-box links and http transport, 1 for xhttp transport,
    // otherwise the core type taken from the entry.
    public final int protocolType() {
        if (link != null) {
            try {
                if (link.startsWith("slipstream:")) {
                    return 3;
                }
                if (link.startsWith("anytls:") || link.startsWith("tuic:") || link.startsWith("ssh:") || link.startsWith("hysteria:") || link.startsWith("hysteria2:") || link.startsWith("hy2:") || link.startsWith("wireguard:")) {
                    return 2;
                }
                // Cuts the text at the first '#', so the URI parser sees no fragment. A '#' at
                // index 0 is not cut, because the check needs an index above 0.
                String composedLink = link.indexOf('#') > 0 ? link.substring(0, link.indexOf('#')) : link;
                String transport = (String) UrlUtils.parseQuery(new URI(composedLink).getRawQuery(), false).get("type");
                if (TYPE_HTTP.equalsIgnoreCase(transport)) {
                    return 2;
                } else if (TYPE_XHTTP.equalsIgnoreCase(transport)) {
                    return 1;
                }

            } catch (Throwable ignored) {
                // skip
            }
        }
        // Reached for a null link, a parse failure, or a type parameter that is neither http nor
        // xhttp.
        return type;
    }

    /**
     * Both constants are compared case-insensitively, so "HTTP" also matches.
     */
    private static final String TYPE_HTTP = "http";
    private static final String TYPE_XHTTP = "xhttp";

    public final String decodeName() {
        String str = this.name;
        if (str == null) return null;

        try {
            // URLDecoder turns '+' into a space and decodes percent escapes. Malformed input falls
            // back to the raw name.
            return URLDecoder.decode(str, "UTF-8");
        } catch (Throwable e) {
            return str;
        }
    }

    public final String decodeLink() {
        String str = this.link;
        if (str == null) return null;

        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return str;
        }
    }

    @Override
    public final String toString() {
        // Serializes the instance fields with a default Gson, which skips the static constants.
        return new Gson().toJson(this);
    }
}
