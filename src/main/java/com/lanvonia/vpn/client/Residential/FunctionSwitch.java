/*
 * Function whose behavior depends on kind. Kinds 0 to 2 cast the argument to String or Long and
 * return a new empty ArrayList. Kind 3 returns a ServerItem's name, and any other kind returns the
 * country of a LocationItem's server.
 */
package com.lanvonia.vpn.client.Residential;


import java.util.ArrayList;
import java.util.function.Function;

import app.adapters.LocationItem;
import app.adapters.ServerItem;

public final class FunctionSwitch implements Function {
    public final int kind;

    public FunctionSwitch(int kind) {
        this.kind = kind;
    }

    /**
     * andThen and compose only forward to the interface defaults.
     */
    public Function andThen(Function other) {
        return Function.super.andThen(other);
    }

    @Override
    public final Object apply(Object obj) {
        // A wrong argument type for the kind throws ClassCastException, while a null argument
        // passes the casts in kinds 0 to 2.
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                return new ArrayList();
            case 1:
                Long region = (Long) obj;
                return new ArrayList();
            case 2:
                Long location = (Long) obj;
                return new ArrayList();
            case 3:
                return ((ServerItem) obj).name;
            default:
                return ((LocationItem) obj).server.country;
        }
    }

    public Function compose(Function other) {
        return Function.super.compose(other);
    }
}
