/*
 * Holds the suspended state of RemoteConfigFetcher.refreshConfigs, with label, a saved value and a
 * Mutex kept across each suspension. On resume it records the result, sets the high bit of label,
 * and calls refreshConfigs again with itself.
 */
package app.session;

import suspension.ContinuationImpl;
import sync.Mutex;

public final class RemoteConfigContinuation extends ContinuationImpl {
    public Object L$0;
    public Mutex L$1;
    public int label;
    public final RemoteConfigFetcher owner;
    public Object result;

    public RemoteConfigContinuation(RemoteConfigFetcher remoteConfigFetcher, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = remoteConfigFetcher;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.refreshConfigs(this);
    }
}
