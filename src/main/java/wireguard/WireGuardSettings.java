package wireguard;

import app.config.ProxyConfig;

import app.config.WireGuardConfig;

import app.probe.ChipStateNames;

import codec.Base64Decoder;

import com.google.gson.Gson;

import common.ValueHolder;

import com.google.gson.reflect.TypeToken;

import logging.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class WireGuardSettings {

    /**
     * One shared Gson instance both decodes link payloads and re-serializes them into the holder's
     * second slot.
     */
    public static final Gson gson = new Gson();

    public final String uplinkTag;
    public final String downlinkTag;
    public final WireGuardConfig uplink;
    public final WireGuardConfig downlink;
    public final String localAddress;
    public final int prefixLength;
    public final int mtu;

    /**
     * The arguments are the holders returned by parseUrl: first is the config, second the JSON
     * string kept as the tag, third the CidrAddress.
     */
    public WireGuardSettings(ValueHolder uplink, ValueHolder downlink) {
        CidrAddress uplinkAddress = (CidrAddress) uplink.third;
        CidrAddress descriptorAddress = (CidrAddress) downlink.third;
        WireGuardConfig uplinkConfig = (WireGuardConfig) uplink.first;
        WireGuardConfig downlinkConfig = (WireGuardConfig) downlink.first;

        if (!uplinkAddress.address.equals(descriptorAddress.address) || uplinkAddress.prefixLength != descriptorAddress.prefixLength) {
            Logger.fail("Iran/uplink and foreign/downlink local_address must match");
            throw null;
        }
        this.uplinkTag = (String) uplink.second;
        this.downlinkTag = (String) downlink.second;
        this.uplink = uplinkConfig;
        this.downlink = downlinkConfig;
        this.localAddress = descriptorAddress.address;
        this.prefixLength = descriptorAddress.prefixLength;
        // The effective MTU is the smaller of the two; for example, an unset uplink MTU resolves
        // to 1280 and a downlink MTU of 1420 stays 1420, giving 1280.
        this.mtu = Math.min(resolveMtu(this.uplink.mtu), resolveMtu(this.downlink.mtu));
    }

    public static boolean isWireGuardOutbound(ProxyConfig config) {
        if (config != null && Boolean.TRUE.equals(config.allowInsecure)) {
            // Requires allowInsecure set to TRUE and both decoded values to carry the wireguard
            // scheme; a null config is never treated as WireGuard.
            return isWireGuardUrl(config.decodeLink()) && isWireGuardUrl(config.decodeName());
        }
        return false;
    }

    public static boolean isWireGuardUrl(String url) {
        return url != null && url.trim().toLowerCase(Locale.US).startsWith("wireguard://");
    }

    public static ValueHolder parseUrl(String url, String label) {

        String normalized;
        if (url == null) {
            normalized = "";
        } else {
            normalized = url.trim();
        }
        // Character code 35 is '#': everything from the first '#' onward is cut off before the
        // scheme check.
        int fragment = normalized.indexOf(35);
        if (fragment >= 0) {
            normalized = normalized.substring(0, fragment);
        }
        if (!isWireGuardUrl(normalized)) {
            Logger.fail(label.concat(" is not wireguard://"));
            return null;
        }
        // The prefix length can be cut directly because the scheme check passed on the trimmed
        // text. Spaces become '+', since space is not a Base64 character and '+' is.
        String payload = normalized.substring("wireguard://".length()).trim().replace(' ', '+');
        byte[] bytes = new Base64Decoder().decode(payload.getBytes(StandardCharsets.UTF_8));
        // An empty decode result counts as invalid Base64, which includes an empty payload.
        if (bytes.length == 0) {
            Logger.fail(label.concat(" payload is not valid base64"));
            return null;
        }
        WireGuardConfig config;
        try {
            config = (WireGuardConfig) gson.fromJson(new String(bytes, StandardCharsets.UTF_8), TypeToken.get(WireGuardConfig.class));
        } catch (RuntimeException exception) {
            // Gson failures are wrapped so that the message names the link; an empty JSON document
            // instead gives null, which the next check rejects.
            throw new IllegalArgumentException(label.concat(" payload is not valid JSON"), exception);
        }
        if (config == null) {
            Logger.fail(label.concat(" config is empty"));
            return null;
        }
        if (config.server == null || config.server.trim().isEmpty()) {
            Logger.fail(label.concat(" server is empty"));
            return null;
        } else if (config.serverPort == null || config.serverPort < 1 || config.serverPort > 65535) {
            Logger.fail(label.concat(" server_port is invalid"));
            return null;
        } else {
            // The private and peer keys are required; the pre-shared key may be blank but, when
            // present, must still decode to 32 bytes.
            validateKey(config.privateKey, label.concat(" private_key"), false);
            validateKey(config.peerPublicKey, label.concat(" peer_public_key"), false);
            validateKey(config.preSharedKey, label.concat(" pre_shared_key"), true);
            if (config.localAddress == null || config.localAddress.isEmpty()) {
                Logger.fail(label.concat(" local_address is empty"));
                return null;
            } else {
                // Runs the MTU range check only for its failure report; the value itself is
                // resolved again in the constructor.
                resolveMtu(config.mtu);
                if (config.localAddress != null) {
                    // The first entry that is a valid IPv4 CIDR is used
                    for (String value : config.localAddress) {
                        CidrAddress address = null;
                        if (value != null && !value.trim().isEmpty()) {
                            String[] parts = value.trim().split("/", -1);
                            if (parts.length == 2) {
                                try {
                                    int prefix = Integer.parseInt(parts[1]);
                                    if (prefix >= 0 && prefix <= 32) {
                                        String[] octets = parts[0].split("\\.", -1);
                                        // Only dotted four-part forms pass, so IPv6 entries such
                                        // as fd00::2/128 are skipped in favour of a later IPv4
                                        // entry.
                                        if (octets.length == 4) {
                                            StringBuilder builder = new StringBuilder();
                                            boolean valid = true;
                                            for (int i = 0; i < octets.length; i++) {
                                                int octet = Integer.parseInt(octets[i]);
                                                if (octet < 0 || octet > 255) {
                                                    valid = false;
                                                    break;
                                                }
                                                if (i > 0) {
                                                    builder.append('.');
                                                }
                                                builder.append(octet);
                                            }
                                            if (valid) {
                                                address = new CidrAddress(builder.toString(), prefix);
                                            }
                                        }
                                    }
                                } catch (NumberFormatException ignored) {
                                    // Not numeric, so not an IPv4 CIDR
                                }
                            }
                        }
                        if (address != null) {
                            // The config object, its re-serialized JSON and the first IPv4 CIDR
                            // are returned together, in the slots the constructor reads.
                            return new ValueHolder(config, gson.toJson(config), address, 21);
                        }
                    }
                }
                Logger.fail(label.concat(" local_address must contain an IPv4 CIDR"));
                return null;
            }
        }
    }

    /**
     * Resolves the server name and formats host:port. For example, "[2001:db8::1]" with port 51820
     * loses its brackets for the lookup and gets them back, giving "[2001:db8::1]:51820".
     */
    public static String resolveEndpoint(WireGuardConfig config) throws UnknownHostException {
        String host = config.server.trim();
        // Bracket stripping applies only when something sits between the brackets, so "[]" is
        // passed to the lookup unchanged.
        if (host.startsWith("[") && host.endsWith("]") && host.length() > 2) {
            host = host.substring(1, host.length() - 1);
        }
        InetAddress[] addresses = InetAddress.getAllByName(host);
        if (addresses.length == 0) {
            throw new UnknownHostException(host);
        }
        InetAddress selected = addresses[0];
        // The first IPv4 result wins; if there is none, the first address of any family is used.
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                selected = address;
                break;
            }
        }
        String value = selected.getHostAddress();
        // A colon means an IPv6 literal, which needs brackets so the port separator stays
        // unambiguous.
        if (value.indexOf(':') >= 0) {
            value = "[" + value + "]";
        }
        return value + ":" + config.serverPort;
    }

    /**
     * Returns the MTU to use, or 0 when the value is out of range after Logger.fail reports it.
     */
    public static int resolveMtu(Integer value) {
        // Null or 0 means unset and falls back to 1280.
        int mtu = value == null || value == 0 ? 1280 : value;
        // Accepted range is 576..9000 inclusive; for example 1500 passes, while 500 and 9001 fail.
        if (mtu < 576 || mtu > 9000) {
            Logger.fail(ChipStateNames.concat(mtu, "WireGuard MTU is invalid: "));
            return 0;
        }
        return mtu;
    }

    /**
     * Blank keys are reported only when required; a non-blank key is trimmed and Base64-decoded.
     */
    public static void validateKey(String key, String name, boolean optional) {
        if (key == null || key.trim().isEmpty()) {
            if (!optional) {
                Logger.fail(name.concat(" is empty"));
            }
            return;
        }
        String trimmed = key.trim();
        byte[] decoded = new Base64Decoder().decode(trimmed.getBytes(StandardCharsets.UTF_8));
        // WireGuard keys are 32 bytes, so any other decoded length, including an empty result, is
        // reported.
        if (decoded.length != 32) {
            Logger.fail(name.concat(" must decode to 32 bytes"));
        }
    }

}
