package core;

/**
 * One fetched residential subscription (kind 9): the parsed catalog and the raw
 * subscription-userinfo header, which may be null.
 */
public final class FetchResult {
    public final int kind;
    public final Object subscription;
    public final Object userInfo;

    public FetchResult(int kind, Object subscription, Object userInfo) {
        this.kind = kind;
        this.subscription = subscription;
        this.userInfo = userInfo;
    }
}
