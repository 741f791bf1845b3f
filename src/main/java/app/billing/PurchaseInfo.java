/*
 * Plain mutable fields filled by parsing; unset booleans read false and an unset email reads null.
 */
package app.billing;

/** The purchase details the server keeps for an account (fetchPurchase), cached for two days. */
public final class PurchaseInfo {
    public boolean success;
    public String email;
    public boolean showExtend;
}
