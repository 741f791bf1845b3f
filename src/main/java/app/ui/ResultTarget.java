/*
 * Holds a kind and an untyped source, which each handler casts to the type its kind expects.
 * onPingResult handles kind 6 and assumes the source is a connectivity row.
 */
package app.ui;

import android.view.View;

import app.adapters.ConnectivityRowHolder;

/**
 * Where a result goes, by kind: 1, the home screen (source), which shows the chosen country; 6, a
 * connectivity row (source), which shows its ping.
 */
public final class ResultTarget {
    public final int kind;
    public final Object source;

    public ResultTarget(int kind, Object obj) {
        this.kind = kind;
        this.source = obj;
    }

    /**
     * Kind 6: the check of a connectivity row's URL ended, after millis or failed (-1). A row
     * rebound to another URL meanwhile keeps its own check.
     */
    public final void onPingResult(String url, long millis) {
        ConnectivityRowHolder row = (ConnectivityRowHolder) source;
        // The URL is compared inside the posted block, at the moment it runs, so a rebind that
        // happens after the check finished but before the post runs is still caught.
        row.handler.post(() -> {
            if (!url.equals(row.url)) {
                return;
            }
            row.loading = false;
            row.progressBar.setVisibility(View.GONE);
            // Any negative value shows "Failed" in the accent color; 120 shows "120 ms" in green.
            row.resultText.setText(millis < 0L ? "Failed" : millis + " ms");
            row.resultText.setTextColor(row.resultText.getResources().getColor(millis < 0L ? com.lanvonia.vpn.client.R.color.colorAccent : com.lanvonia.vpn.client.R.color.colorGreen));
            row.resultText.setVisibility(View.VISIBLE);
        });
    }
}
