/*
 * Describes a blockable category by id, name and enabled flag, and supplies the fixed default set
 * of eight categories.
 */
package app.config;

import java.util.ArrayList;

import app.core.AppHelpers;

public final class TrackerCategory {
    public int id;
    public String name;
    public Boolean enabled;

    /**
     * Builds a new raw-typed list on each call. Ids run 1 to 8 in insertion order, and each entry
     * comes from AppHelpers.createRouter with the given id and name.
     */
    public static ArrayList defaultCategories() {
        ArrayList<TrackerCategory> categories = new ArrayList<>();
        categories.add(AppHelpers.createRouter(1, "Google Advertisements"));
        categories.add(AppHelpers.createRouter(2, "Advertisements & Trackers"));
        categories.add(AppHelpers.createRouter(3, "Adult Content(+18)"));
        categories.add(AppHelpers.createRouter(4, "Socials"));
        categories.add(AppHelpers.createRouter(5, "Crypto"));
        categories.add(AppHelpers.createRouter(6, "Gambling"));
        categories.add(AppHelpers.createRouter(7, "Phishing"));
        categories.add(AppHelpers.createRouter(8, "Malware"));
        return categories;
    }
}
