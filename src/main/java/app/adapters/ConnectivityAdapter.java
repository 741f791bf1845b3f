/*
 * Lists URL strings as rows inflated from connectivity_dialog_row. Binding stores the full URL on
 * the holder, shows a shortened label and calls the holder's ping, so every bind starts a new
 * check. items must be assigned before the RecyclerView asks for the count.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvonia.vpn.client.R;

import java.util.ArrayList;

import androidx.recyclerview.widget.RecyclerView;

public final class ConnectivityAdapter extends RecyclerView.Adapter {
    public ArrayList items;

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ConnectivityRowHolder row = (ConnectivityRowHolder) holder;
        String url = (String) this.items.get(i);
        row.url = url;
        String name = url.replace("http://", "").replace("https://", "");
        if (name.indexOf("/") > 0) {
            name = name.substring(name.indexOf("/") + 1);
        }
        if (name.indexOf("?") > 0) {
            name = name.substring(name.indexOf("?") + 1);
        }
        row.urlText.setText(name);
        row.ping(url);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.connectivity_dialog_row, parent, false);
        return new ConnectivityRowHolder(inflate);
    }
}
