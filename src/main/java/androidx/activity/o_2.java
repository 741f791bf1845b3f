package androidx.activity;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import base.NoResult;
import functions.Action;
import lang.Equality;
import lang.FunctionBase;

public final class o_2 extends FunctionBase implements Action {
    public final int m;
    public final q_2 n;

    public o_2(q_2 activity, int kind) {
        super(0);
        this.m = kind;
        this.n = activity;
    }

    @Override
    public final Object invoke() {
        switch (m) {
            case 0:
                n.reportFullyDrawn();
                return NoResult.VALUE;
            case 1:
                q_2 owner = n;
                // Builds a z_2 around owner.q, passing a kind-0 o_2, which calls reportFullyDrawn.
                return new z_2(owner.q, new o_2(owner, 0));
            default:
                q_2 host = n;
                k0 dispatcher = new k0(new d_2(host, 1));
                // From API 33 the k0 is hooked up through host.l.a on the main thread, posting TargetTask
                // kind 0 (the same call) when off it; below 33 it is returned unhooked.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (!Equality.equal(Looper.myLooper(), Looper.getMainLooper())) {
                        new Handler(Looper.getMainLooper()).post(new app.tasks.TargetTask(0, host, dispatcher));
                    } else {
                        host.l.a(new h(dispatcher, host));
                    }
                }
                return dispatcher;
        }
    }
}
