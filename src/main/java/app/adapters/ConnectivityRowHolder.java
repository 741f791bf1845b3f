package app.adapters;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.listeners.RowClickListener;
import app.ui.ResultTarget;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.lanvonia.vpn.client.R;

import androidx.recyclerview.widget.RecyclerView;

public final class ConnectivityRowHolder extends RecyclerView.ViewHolder {
    public String url;
    public boolean loading = true;
    public final CircularProgressIndicator progressBar;
    public final TextView resultText;
    public final TextView urlText;
    public final Handler handler;

    public ConnectivityRowHolder(View row) {
        super(row);
        this.progressBar = (CircularProgressIndicator) row.findViewById(R.id.circle_progress_bar);
        this.resultText = (TextView) row.findViewById(R.id.txt_result);
        this.urlText = (TextView) row.findViewById(R.id.txt_url);
        // Bound to the main looper, so anything posted through this handler runs on the UI thread
        // even when the ping thread posts it.
        this.handler = new Handler(urlText.getContext().getMainLooper());
        row.setOnClickListener(new RowClickListener(6, this));
    }

    public final void ping(String url) {
        loading = true;
        // INVISIBLE, so the result keeps its space while hidden; the spinner shows
        // until the check reports back.
        this.resultText.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
        // The check for this URL runs on a background thread and reports back through the callback.
        ResultTarget callback = new ResultTarget(6, this);
        UrlPingTask task = new UrlPingTask(url, callback);
        new Thread(task).start();
    }
}
