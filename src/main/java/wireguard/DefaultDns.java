/*
 * Holds a shared, mutable static list of server addresses that starts with a single IPv4 entry.
 */
package wireguard;

import java.util.ArrayList;

public abstract class DefaultDns {

    public static final ArrayList servers;
    static {
        servers = new ArrayList();
        servers.add("1.1.1.1");
    }
}
