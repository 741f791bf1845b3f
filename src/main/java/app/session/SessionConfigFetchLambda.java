/*
 * Two small suspending blocks share this class, chosen by kind. Kind 0 takes an error message
 * string and logs it as a failed remote-config fetch under the SessionConfigFetcher tag. Any other
 * kind takes a StoreState and returns true unless it is a FinalState, so it can act as a
 * keep-going condition. create builds a new instance of the same kind bound to its argument, and
 * invoke runs that instance immediately.
 */
package app.session;

import android.util.Log;

import coroutines.Continuation;
import datastore.FinalState;
import datastore.StoreState;
import functions.Function2;
import results.ResultChecks;
import runtime.Unit;
import suspension.SuspendLambda;

public final class SessionConfigFetchLambda extends SuspendLambda implements Function2 {
    public Object L$0;
    public final int kind;

    public SessionConfigFetchLambda(int arity, Continuation continuation, int kind) {
        super(arity, continuation);
        this.kind = kind;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        switch (this.kind) {
            case 0: {
                // Arity 2 matches Function2. The argument is kept in L$0 for invokeSuspend to
                // read.
                SessionConfigFetchLambda sessionConfigFetchLambda = new SessionConfigFetchLambda(2, continuation, 0);
                sessionConfigFetchLambda.L$0 = obj;
                return sessionConfigFetchLambda;
            }
            default: {
                SessionConfigFetchLambda sessionConfigFetchLambda = new SessionConfigFetchLambda(2, continuation, 1);
                sessionConfigFetchLambda.L$0 = obj;
                return sessionConfigFetchLambda;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0:
                ResultChecks.throwOnFailure(obj);
                // The message is appended as given, so a null string is logged as the text "null".
                Log.e("SessionConfigFetcher", "Error failing to fetch the remote configs: " + ((String) this.L$0));
                return Unit.INSTANCE;
            default:
                ResultChecks.throwOnFailure(obj);
                // The result is a boxed Boolean: true for any state other than FinalState, and
                // false once FinalState is reached.
                return !(((StoreState) this.L$0) instanceof FinalState);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                SessionConfigFetchLambda sessionConfigFetchLambda = (SessionConfigFetchLambda) create((Continuation) obj2, (String) obj);
                Unit unit = Unit.INSTANCE;
                // The logging block's own return value is discarded, and Unit is returned
                // directly.
                sessionConfigFetchLambda.invokeSuspend(unit);
                return unit;
            }
            default:
                return ((SessionConfigFetchLambda) create((Continuation) obj2, (StoreState) obj)).invokeSuspend(Unit.INSTANCE);
        }
    }
}
