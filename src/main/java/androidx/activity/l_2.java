/*
 * Runs a submitted task on the next draw of the activity's decor view, acting as an Executor whose
 * work happens in the draw listener. Once a registers the listener, execute stores the task and
 * forces a redraw; onDraw runs it once and schedules run() to unregister when the z_2 flag b is
 * set, or when no task is pending past ten seconds.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import lang.Equality;

public final class l_2 implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final long l;
    public final q_2 o;
    /**
     * Set once a registers the listener; cleared before removal is posted.
     */
    public boolean n;
    public Runnable m;

    public l_2(q_2 activity) {
        this.o = activity;
        // Stop listening for draws ten seconds after creation.
        this.l = SystemClock.uptimeMillis() + (1000 * 10);
    }

    public final void a(View view) {
        if (!this.n) {
            this.n = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        this.m = runnable;
        View observer = o.getWindow().getDecorView();
        if (this.n) {
            if (Equality.equal(Looper.myLooper(), Looper.getMainLooper())) {
                observer.invalidate();
            } else {
                observer.postInvalidate();
            }
        } else {
            observer.postOnAnimation(new app.tasks.PayloadTask(0, this));
            return;
        }
    }

    @Override
    public final void onDraw() {
        Runnable runnable = this.m;
        if (runnable != null) {
            runnable.run();
            this.m = null;
            z_2 contract = (z_2) o.r.a();
            boolean isDrawn;
            synchronized (contract.a) {
                isDrawn = contract.b;
            }
            if (isDrawn) {
                this.n = false;
                // Removal is posted because the view tree observer rejects removing a draw
                // listener from inside onDraw.
                o.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        if (SystemClock.uptimeMillis() > this.l) {
            this.n = false;
            o.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        o.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
