/*
 * Callback that ignores its argument and stores the flag fixed at construction under
 * "proxy_retention" in the preferences that e0_2.e gives for the context.
 */
package app.messaging;

import android.content.Context;
import android.content.SharedPreferences;

public final class RetentionWriter implements r5.e_2 {
    
    public final boolean retain;
    public final Context context;

    public RetentionWriter(Context target, boolean mode) {
        this.context = target;
        this.retain = mode;
    }

    @Override
    public final void b(Object target) {
        Void result = (Void) target;

        SharedPreferences.Editor editor = e0_2.e(this.context).edit();
        editor.putBoolean("proxy_retention", this.retain);
        // apply() writes asynchronously, so this returns before the value reaches disk.
        editor.apply();
    }
}
