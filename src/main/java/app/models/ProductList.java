/*
 * Holds the list of products and whether the request succeeded.
 */
package app.models;

import java.util.ArrayList;

/** The purchase service's product list, cached for two days. */
public final class ProductList {
    public boolean success;
    public ArrayList<Product> items;
}
