package com.lanvonia.vpn.client.Xray.OutboundSettings;

/**
 * Has no members; each subclass shown carries its own server fields.
 */
public abstract class OutboundSettings {
    // Base class of the outbound protocol settings
}
