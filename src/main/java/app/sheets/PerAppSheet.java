/*
 * Bottom sheet for choosing apps, with search and buttons to check or uncheck every app.
 * onCreateView starts the app-list load on a single-thread executor, showing the loading layout
 * while the list and content stay hidden. Typing filters allApps by name or package and hands the
 * result to the adapter. The check-all and uncheck-all buttons rewrite the adapter's disabledApps,
 * save them and refresh. The class also serves as a case-insensitive name comparator for AppInfo
 * entries. After onDestroyView, the destroyed flag turns later clicks and text changes into
 * no-ops.
 */
package app.sheets;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.PerAppAdapter;
import app.config.AppInfo;

import com.lanvonia.vpn.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PerAppSheet extends BaseSheetFragment implements View.OnClickListener, Comparator, TextWatcher {
    public Button checkAllButton;
    public RecyclerView appList;
    public EditText searchInput;
    public PerAppAdapter adapter;
    /**
     * Created for each view in onCreateView and shut down in onDestroyView.
     */
    public ExecutorService executor;
    public Future loadTask;
    /**
     * The full unfiltered list that filterApps reads. It is replaced with an empty list at
     * teardown rather than set to null.
     */
    public ArrayList allApps;
    public Button uncheckAllButton;
    public ConstraintLayout contentLayout;
    public LinearLayout loadingLayout;
    /**
     * Volatile so its value is visible across threads. It is set in onDestroyView and cleared in
     * onCreateView.
     */
    public volatile boolean destroyed;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PerAppSheet() {
        this.allApps = new ArrayList();
    }

    @Override
    public final void onDestroyView() {
        View view;

        this.destroyed = true;
        // cancel(true) interrupts the load if it is running. shutdownNow then stops the executor
        // so no queued work starts.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }
        // Removing everything queued on the main handler keeps posted work from running against
        // the views released below.
        this.mainHandler.removeCallbacksAndMessages(null);
        TextView textView = this.searchInput;
        if (textView != null) {
            textView.removeTextChangedListener(this);
        }
        view = this.checkAllButton;
        if (view != null) {
            view.setOnClickListener(null);
        }
        view = this.uncheckAllButton;
        if (view != null) {
            view.setOnClickListener(null);
        }
        RecyclerView recyclerView = this.appList;
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        // A fresh empty list rather than null, so filterApps still works if it is called after
        // teardown.
        this.allApps = new ArrayList();
        this.adapter = null;
        this.searchInput = null;
        this.appList = null;
        this.loadingLayout = null;
        this.contentLayout = null;
        this.checkAllButton = null;
        this.uncheckAllButton = null;
        super.onDestroyView();
    }

    public final ArrayList filterApps(String query) {
        ArrayList result;
        String lower;
        AppInfo _each = null;

        result = new ArrayList();
        // A null query becomes empty. Otherwise the query is trimmed and lower-cased with the root
        // locale, so "  Maps " searches for "maps".
        lower = (query == null ? "" : query.trim().toLowerCase(Locale.ROOT));
        ArrayList _allApps = this.allApps;
        int apps = _allApps.size();
        int a = 0;
        for (;a < apps; ++a) {
            _each = (AppInfo)_allApps.get(a);
            // Null entries are skipped, and a null name or package is treated as empty text.
            if (_each == null) {
                continue;
            }
            String appName = _each.name != null ? _each.name.toLowerCase(Locale.ROOT) : "";
            String appPkg = _each.packageName != null ? _each.packageName.toLowerCase(Locale.ROOT) : "";
            // An empty query keeps every entry. Otherwise an entry stays if its name or its
            // package contains the query; for example, "maps" matches package com.example.maps
            // even when the app's name differs.
            if (!lower.isEmpty() && !appName.contains(lower) && !appPkg.contains(lower)) {
                continue;
            }

            result.add(_each);
        }
        // The result is a new list in allApps order; allApps itself is not changed.
        return result;
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final int compare(Object o1, Object o2) {
        AppInfo _o1 = (AppInfo)o1;
        AppInfo _o2 = (AppInfo)o2;
        // Orders by name ignoring case. A null entry or null name compares as the empty string, so
        // it sorts before any named app.
        String name1 = _o1 != null && _o1.name != null ? _o1.name : "";
        String name2 = _o2 != null && _o2.name != null ? _o2.name : "";

        return name1.compareToIgnoreCase(name2);
    }

    @Override
    public final void onClick(View view) {
        if (!this.destroyed && this.isAdded()) {
            if (view == this.checkAllButton && this.adapter != null) {
                // Checking all means clearing disabledApps. When it shares no entry with
                // selectedKeys, the click returns without saving or refreshing.
                if (Collections.disjoint(this.adapter.selectedKeys, this.adapter.disabledApps)) return;
                this.adapter.disabledApps.clear();
                this.adapter.saveDisabledApps();
                this.adapter.refreshItems();
            } else if (view == this.uncheckAllButton && this.adapter != null && !this.adapter.disabledApps.containsAll(this.adapter.selectedKeys)) {
                Context _context = this.adapter.context;
                ArrayList disabledApps = new ArrayList();
                // The new list holds every installed package that has a launch intent, except this
                // app's own package.
                List<ApplicationInfo> installedApps = _context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                for (int i = 0; i < installedApps.size(); ++i) {
                    ApplicationInfo applicationInfo = installedApps.get(i);
                    if (!applicationInfo.packageName.equals(_context.getPackageName()) && _context.getPackageManager().getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                        disabledApps.add(applicationInfo.packageName);
                    }
                }
                // The list is replaced rather than updated, then saved and refreshed in the same
                // order as check-all.
                this.adapter.disabledApps = disabledApps;
                this.adapter.saveDisabledApps();
                this.adapter.refreshItems();
            }
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!this.destroyed && this.isAdded()) {
            if (this.adapter != null) {
                // Each text change filters the full list again, so deleting characters widens the
                // result again.
                String query = s == null ? "" : s.toString();

                this.adapter.submitItems(filterApps(query));
            }
        }
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.destroyed = false;
        View view = inflater.inflate(R.layout.sheet_per_app, container, false);
        this.checkAllButton = view.findViewById(R.id.btn_check_all);
        this.uncheckAllButton = view.findViewById(R.id.btn_uncheck_all);
        this.searchInput = view.findViewById(R.id.et_search_apps);
        this.appList = view.findViewById(R.id.recycler_apps);
        this.loadingLayout = view.findViewById(R.id.linear_layout_loading);
        this.contentLayout = view.findViewById(R.id.constraintLayout);
        Context context = view.getContext();
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        this.appList.setHasFixedSize(true);
        this.appList.setLayoutManager(new LinearLayoutManager(context));
        this.loadingLayout.setVisibility(View.VISIBLE);
        this.appList.setVisibility(View.GONE);
        this.contentLayout.setVisibility(View.GONE);
        this.searchInput.addTextChangedListener(this);
        this.checkAllButton.setOnClickListener(this);
        this.uncheckAllButton.setOnClickListener(this);
        this.executor = Executors.newSingleThreadExecutor();
        // The loader receives the application context rather than the view's context.
        Context appContext = context.getApplicationContext();
        this.loadTask = this.executor.submit(new app.tasks.TargetTask(12, this, appContext));
        return view;
    }
}
