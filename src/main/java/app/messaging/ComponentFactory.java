/*
 * Builds one of two objects from a dependency container, chosen by kind. Kind 0 hands the stored
 * dependency and the container to FirebaseMessagingRegistrar.a. Any other kind builds a d8.d_2
 * from a Context, an Executor and further values taken from the container, where the Executor
 * comes from the stored dependency.
 */
package app.messaging;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingRegistrar;

import java.util.concurrent.Executor;

public final class ComponentFactory implements g7.e_2 {
    public final int kind;
    public final g7.p_2 dependency;

    public ComponentFactory(g7.p_2 dependency, int kind) {
        this.kind = kind;
        this.dependency = dependency;
    }

    @Override
    public final Object j(u_2 container) {
        // Only 0 is matched, so every other kind value, including negative ones, takes the d8.d_2
        // branch.
        switch (this.kind) {
            case 0:
                return FirebaseMessagingRegistrar.a(this.dependency, container);
            default:
                return new d8.d_2(
                        (Context) container.a(Context.class),
                        ((z6.f_2) container.a(z6.f_2.class)).d(),
                        container.r(d8.e_2.class),
                        container.e(d9.b_2.class),
                        (Executor) container.d(this.dependency)
                );
        }
    }
}
