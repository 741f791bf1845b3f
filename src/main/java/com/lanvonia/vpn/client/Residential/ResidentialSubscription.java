/*
 * Turns a residential subscription into ASN groups. parse accepts plain or Base64 text and keeps
 * lines whose link uses a listed proxy scheme. The label after '#' must read geography / network,
 * with exactly one ASN in the network part and an ISO country after the last comma of the
 * geography. Entries are deduplicated by the SHA-256 hex of the link and bucketed per ASN in
 * first-seen order. Each bucket becomes an AsnGroup, which also uses countryName.
 */
package com.lanvonia.vpn.client.Residential;

import java.util.Base64;
import java.util.Collections;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.Logger;

public final class ResidentialSubscription {
    public static final HashSet<String> countryCodes = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
    /**
     * Matches AS plus digits as a whole word, such as "AS 13335" or "as13335". It rejects a match
     * followed by a dot and digit, so "AS1.5" fails.
     */
    public static final Pattern asnPattern = Pattern.compile("\\bAS\\s*([0-9]+)\\b(?!\\.[0-9])", Pattern.CASE_INSENSITIVE);
    public static final HashSet<String> proxySchemes = new HashSet<>(Arrays.asList(
            "vless", "trojan", "ss", "shadowsocks", "vmess", "hysteria2", "hy2", "tuic", "anytls", "ssh"));

    public final List<AsnGroup> groups;

    public ResidentialSubscription(ArrayList<AsnGroup> groups) {
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
    }

    /**
     * Trims and upper-cases the code and maps UK to GB. A known ISO code gives its English name,
     * so " uk " gives "United Kingdom"; null or unknown codes give an empty string.
     */
    public static String countryName(String countryCode) {
        if (countryCode != null) {
            String code = countryCode.trim().toUpperCase(Locale.US);
            if (code.equals("UK")) code = "GB";
            if (countryCodes.contains(code)) return new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        }
        return "";
    }

    /**
     * Returns the lower-case hex of the SHA-256 of the UTF-8 bytes, always 64 characters. Any
     * exception, including one from a null value, is rethrown as IllegalStateException.
     */
    public static String sha256Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte current : digest) {
                result.append(String.format(Locale.US, "%02x", current & 0xff));
            }
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static ResidentialSubscription parse(String subscriptionUrl) {
        // Text longer than 4194304 characters returns null; null input throws
        // NullPointerException.
        if (subscriptionUrl.length() > 4 * 1024 * 1024) {
            Logger.e("Invalid subscription size");
            return null;
        }
        String value = subscriptionUrl.replace("\uFEFF", "").trim();
        // Text without "://" is taken as Base64. Whitespace is removed, the standard decoder is
        // tried first and then the URL-safe one; if both reject it, the IllegalArgumentException
        // leaves parse.
        if (!value.contains("://")) {
            String compact = value.replaceAll("\\s", "");
            try {
                value = new String(Base64.getDecoder().decode(compact), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException error) {
                value = new String(Base64.getUrlDecoder().decode(compact), StandardCharsets.UTF_8);
            }
        }

        LinkedHashMap<String, List<NodeEntry>> nodesByAsn = new LinkedHashMap<>();
        HashSet<String> identities = new HashSet<>();
        int lineCount = 0;
        for (String rawLine : value.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) continue;
            // Only non-empty lines count, and the 2049th such line aborts the whole parse with
            // null instead of truncating.
            if (++lineCount > 2048) {
                Logger.e("Too many subscription entries");
                return null;
            }
            // Any exception on one line, such as a malformed URI or a bad percent escape, skips
            // just that line.
            try {
                int hashIndex = line.indexOf('#');
                if (hashIndex < 0) continue;
                String nodeLink = line.substring(0, hashIndex);
                URI uri = new URI(nodeLink);
                String scheme = uri.getScheme();
                if (scheme == null || !proxySchemes.contains(scheme.toLowerCase(Locale.US))) continue;
                // Except for vmess and ss links, a host is required and port 0 is rejected; an
                // absent port (-1) passes.
                if (!"vmess".equalsIgnoreCase(uri.getScheme()) && !"ss".equalsIgnoreCase(uri.getScheme()) && (uri.getHost() == null || uri.getPort() == 0))
                    continue;
                // '+' is escaped as %2B before decoding so it stays a plus instead of becoming a
                // space; any text after a second '#' is then dropped.
                String label = URLDecoder.decode(line.substring(hashIndex + 1).replace("+", "%2B"), "UTF-8");
                hashIndex = label.indexOf('#');
                if (hashIndex >= 0) label = label.substring(0, hashIndex);
                // " / " is preferred, else the first '/'. For example, "Paris, FR / AS12 Net -"
                // gives the geography "Paris, FR" and, after trailing spaces and hyphens are
                // stripped, the network "AS12 Net".
                int geographyEnd = label.indexOf(" / ");
                if (geographyEnd < 0) geographyEnd = label.indexOf('/');
                if (geographyEnd < 0) continue;
                String geography = label.substring(0, geographyEnd).trim();
                String network = label.substring(geographyEnd + (label.startsWith(" / ", geographyEnd) ? 3 : 1)).trim().replaceFirst("[\\s-]+$", "");
                Matcher asnMatcher = asnPattern.matcher(network);
                String asn = "";
                if (asnMatcher.find()) {
                    try {
                        long asnValue = Long.parseLong(asnMatcher.group(1));
                        // The ASN must lie in 1..4294967295 and occur only once; a second match
                        // drops the line. Digits too long for a long also drop the line. Leading
                        // zeros vanish, so "AS0012" becomes "AS12".
                        if (asnValue > 0 && asnValue <= 4294967295L && !asnMatcher.find())
                            asn = "AS" + asnValue;
                    } catch (NumberFormatException ignored) {
                    }
                }
                if (asn.isEmpty()) continue;
                // The country is the text after the last comma, so "Paris, FR" yields FR; a
                // geography without a comma is skipped.
                int countryStart = geography.lastIndexOf(',');
                if (countryStart < 0) continue;
                String countryCode = geography.substring(countryStart + 1).trim().toUpperCase(Locale.US);
                if (countryCode.equals("UK")) countryCode = "GB";
                if (!countryCodes.contains(countryCode)) continue;
                // The id hashes only the link before '#', so the same link with another label is a
                // duplicate and only its first line is kept.
                String id = sha256Hex(nodeLink);
                if (!identities.add(id)) continue;
                // The LinkedHashMap keeps ASNs in first-seen order, and each group's first entry
                // fixes its country.
                nodesByAsn.computeIfAbsent(asn, ignored -> new ArrayList<>())
                        .add(new NodeEntry(id, line, geography, network, countryCode));
            } catch (Exception ignored) {
            }
        }

        ArrayList<AsnGroup> groups = new ArrayList<>();
        for (Map.Entry<String, List<NodeEntry>> entry : nodesByAsn.entrySet()) {
            groups.add(new AsnGroup(entry.getKey(), entry.getValue()));
        }
        // This returns null when no line survived the filters.
        if (groups.isEmpty()) {
            Logger.e("No supported ASN metadata in subscription");
            return null;
        }
        return new ResidentialSubscription(groups);
    }
}
