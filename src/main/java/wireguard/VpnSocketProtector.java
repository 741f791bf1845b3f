/*
 * Handles calls on a dynamic proxy: protect calls are forwarded to the VPN service, and the basic
 * Object methods are answered locally.
 */
package wireguard;

import com.lanvonia.vpn.client.Service.GeneralVpnService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class VpnSocketProtector implements InvocationHandler {

    public final GeneralVpnService vpnService;

    public VpnSocketProtector(GeneralVpnService vpnService) {
        this.vpnService = vpnService;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("protect".equals(name)) {
            // Only a single numeric argument is accepted; it is narrowed to int before being
            // passed on. Any other argument shape returns false without calling the service.
            if (args != null && args.length == 1 && args[0] instanceof Number) {
                return vpnService.protect(((Number) args[0]).intValue());
            }
            return Boolean.FALSE;
        } else if ("toString".equals(name)) {
            return "EXAMPLEVPN WireGuard socket protector";
        } else if ("hashCode".equals(name)) {
            // hashCode and equals use proxy identity, so two proxies are equal only when they are
            // the same instance.
            return System.identityHashCode(proxy);
        } else if ("equals".equals(name)) {
            return args != null && args.length == 1 && proxy == args[0];
        }
        // Any other method on the proxy returns null.
        return null;
    }
}
