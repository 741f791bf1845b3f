/*
 * Renders the flags of a set of country codes off the main thread and delivers them to the adapter
 * as one map. Each code becomes an asset path, falling back to the language flag, then a rendered
 * Picture, or null when reading or rendering fails. The whole map is posted back through runOnMain
 * only after every code is done.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Picture;

import com.caverock.androidsvg.SVG;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Loads the SVG flags of the given country codes off the main thread and hands them to the
 * adapter on the main thread (TargetTask default case). A flag that cannot be read is stored as null, so
 * it is not tried again.
 */
public final class FlagLoadTask implements Runnable {
    public final CountryAdapter adapter;
    public final HashSet codes;
    public final Context context;

    public FlagLoadTask(CountryAdapter adapter, HashSet codes, Context context) {
        this.adapter = adapter;
        this.codes = codes;
        this.context = context;
    }

    /** The asset of a country code's flag, or the neutral "language" flag when there is none. */
    public static String assetPath(Context context, String code) {
        // Lowercased with the root locale so the path does not depend on the device language; "DE"
        // becomes "flags/de.svg".
        String path = "flags/" + (code == null ? "" : code.toLowerCase(Locale.ROOT)) + ".svg";
        try {
            // Opening and closing the asset only tests that it exists; the SVG parser opens it
            // again.
            context.getAssets().open(path).close();
            return path;
        } catch (IOException e) {
            return "flags/language.svg";
        }
    }

    @Override
    public void run() {
        HashMap flags = new HashMap();
        for (Object code : codes) {
            // On interrupt the task returns without posting, so flags rendered so far are dropped.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            Picture picture = null;
            try {
                // The cast sits inside the try, so a code that is not a String also ends up mapped
                // to null.
                picture = SVG.getFromAsset(context.getAssets(), assetPath(context, (String) code)).renderToPicture();
            } catch (Exception e) {
                // stays null
            }
            flags.put(code, picture);
        }
        // One post per run, so the adapter receives every requested code at once rather than one
        // at a time.
        adapter.runOnMain(new app.tasks.TargetTask(23, adapter, flags));
    }
}
