/*
 * Holds the suspended state of SessionStateStore.loadState across suspensions. On resume it
 * records the result, sets the high bit of label, and calls loadState again with itself, so the
 * store in L$0 and the step counter carry over.
 */
package app.session;

import suspension.ContinuationImpl;

public final class SessionStateContinuation extends ContinuationImpl {
    public SessionStateStore L$0;
    public Object result;
    public int label;
    public final SessionStateStore store;

    public SessionStateContinuation(SessionStateStore sessionStateStore, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.store = sessionStateStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.store.loadState(this);
    }
}
