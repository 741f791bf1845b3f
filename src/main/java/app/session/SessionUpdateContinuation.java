/*
 * Holds the suspended state of SessionConfigCache.updateConfigValue. On resume it stores the
 * result, sets the high bit of label, and calls updateConfigValue again with itself, passing null
 * for the other two arguments.
 */
package app.session;

import suspension.ContinuationImpl;

public final class SessionUpdateContinuation extends ContinuationImpl {
    public int label;
    public final SessionConfigCache handler;
    public Object result;

    public SessionUpdateContinuation(SessionConfigCache sessionConfigCache, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.handler = sessionConfigCache;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.handler.updateConfigValue(null, null, this);
    }
}
