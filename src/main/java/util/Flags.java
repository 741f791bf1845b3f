/*
 * Null-safe check that a boxed flag equals one.
 */
package util;

/**
 * The catalog's optional on/off numbers: only 1 means on; 0, any other number and absent are off.
 */
public abstract class Flags {

    public static boolean isEnabled(Integer flag) {
        // The value is unboxed only after the null check, so a null flag returns false instead of
        // throwing.
        return flag != null && flag == 1;
    }
}
