/*
 * Holds an IPv4 address string and its prefix length; the two constructors differ only in argument
 * order.
 */
package wireguard;

public final class CidrAddress {
    public final int prefixLength;
    public final String address;

    public CidrAddress(int prefixLength, String address) {
        this.prefixLength = prefixLength;
        this.address = address;
    }

    public CidrAddress(String address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }
}
