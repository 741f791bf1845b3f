/*
 * Plain holder for one purchasable product; fields stay null or 0 when the service does not set
 * them.
 */
package app.models;

/** One product of the purchase service's list; price is the dollar price as text, discount a percentage. */
public final class Product {
    public String productId;
    public String title;
    public String price;
    public int discount;
}
