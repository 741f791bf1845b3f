package androidx.activity;

import android.content.res.Resources;

import functions.UnaryFunction;
import lambdas.BaseLambda;

public final class l0_2 extends BaseLambda implements UnaryFunction {
    public static final l0_2 INSTANCE = new l0_2(1);

    public l0_2(int arity) {
        super(arity);
    }

    // Tells whether the resources' configuration is in night mode
    @Override
    public final Object invoke(Object o) {
        Resources resources = (Resources) o;
        // Masks the UI mode night bits (0x30) and compares them with the night-yes value (0x20).
        return (resources.getConfiguration().uiMode & 48) == 32;
    }
}
