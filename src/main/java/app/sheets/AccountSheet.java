/*
 * Shows the signed-in account in a bottom sheet: username, subscription expiry, a list of device
 * sessions, and an extend button that opens PurchaseSheet. onCreateView binds the views and the
 * session adapter. onViewCreated asks the API for the device token list. onResume fills in the
 * text fields and loads purchase information, either from a cached JSON entry under 48 hours old
 * or from the network, and both paths end at one Dispatcher. loadingDialog is shared with
 * DeviceRegisterListener and ResultRunnable, which show it and dismiss it around a session
 * removal. The two tap counters are shared with ClickCounterListener.
 */
package app.sheets;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvonia.vpn.client.Api.ApiHolder;
import com.lanvonia.vpn.client.Api.VpnSessionManager;
import com.lanvonia.vpn.client.App;
import com.lanvonia.vpn.client.R;

import java.util.ArrayList;

import app.activity.BaseVpnActivity;
import app.adapters.MultiRowAdapter;
import app.callbacks.MultiDispatcher;
import app.config.ConfigStore;
import app.core.AppHelpers;
import app.dispatch2.MultiTypeHandler;
import app.dispatch2.Dispatcher;
import com.google.gson.reflect.TypeToken;
import app.model.ServerCatalog;
import app.billing.PurchaseInfo;
import app.residential.BottomSpacingDecoration;
import app.storage.AppUtils;
import app.time.ClockSource;

public class AccountSheet extends BaseSheetFragment implements View.OnClickListener {
    public MultiRowAdapter sessionAdapter;
    public String selectedProduct;
    /**
     * Progress dialog that DeviceRegisterListener creates during a session removal;
     * dismissLoadingDialog sets it back to null.
     */
    public ProgressDialog loadingDialog;
    /**
     * Username tap count, raised by ClickCounterListener kind 0; together with debugTapCount it
     * gates the debug flag.
     */
    public int clickCount = 0;
    public int debugTapCount = 0;
    public Button extendButton;
    public TextView usernameView;
    public TextView emailView;
    public TextView expireDateView;
    public CardView extendCard;
    public LinearLayout emailLayout;
    public ProgressBar loadingBar;

    @Override
    public final void onResume() {
        super.onResume();
        final MultiDispatcher session = App.createSession();
        // Without a session no views are filled in; the sheet is dismissed instead.
        if (session == null) {
            this.dismiss();
            return;
        }
        this.usernameView.setText(AppHelpers.getUsername());
        // Assumes the session delegate is a ServerCatalog whose account and subscription are set;
        // the expiry text is shown exactly as stored.
        this.expireDateView.setText(((ServerCatalog) session.delegate).account.subscription.expireDate);
        final String username = AppHelpers.getUsername();
        // The cached path and the network path below both deliver their result to this one
        // dispatcher.
        final Dispatcher dispatcher = new Dispatcher(19, this);
        // Cached purchase information is used for two days
        if (AppHelpers.getPurchaseLastTime(username) + 172800000L > System.currentTimeMillis()) {
            final String key = "purchase_information_" + username.toLowerCase();
            PurchaseInfo purchaseInfo = null;
            // The cache key is lower-cased, so usernames that differ only in case share one entry.
            final String json = AppUtils.getString3(key, null);
            if (json != null) {
                final com.google.gson.Gson gson = new com.google.gson.Gson();
                try {
                    purchaseInfo = (PurchaseInfo) gson.fromJson(json, TypeToken.get(PurchaseInfo.class));
                } catch (Exception e) {
                    // An unreadable entry is cleared, and because purchaseInfo stays null the code
                    // falls through to the network request.
                    AppUtils.putString(key, null);
                }
            }
            if (purchaseInfo != null) {
                dispatcher.bindInfo(purchaseInfo);
                // Returning here skips the network request entirely.
                return;
            }
        }
        // Reached when the last fetch is at least 48 hours old, or when no usable cached JSON
        // exists.
        ConfigStore.getInstance().fetchPurchase(username).enqueue(new ClockSource(13, username, dispatcher));
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner is made visible before the request; if the host is not a BaseVpnActivity, no
        // request is sent from here.
        loadingBar.setVisibility(View.VISIBLE);
        if (getActivity() instanceof BaseVpnActivity) {
            VpnSessionManager apiHolder = ApiHolder.instance;
            String username = AppHelpers.getUsername();
            String password = AppHelpers.getPassword();
            final MultiDispatcher callback = new MultiDispatcher(22, this);
            App.logKillSwitch("listing device tokens for username:" + username);
            // The token list request uses the stored username and password, and its callback chain
            // holds a MultiDispatcher bound to this sheet.
            apiHolder.getApiService().listTokens(username, password).enqueue(new MultiTypeHandler(8, callback));
        }
    }

    @Override
    public final void onDestroyView() {
        // Closes any progress dialog before the view is torn down, so the dialog does not outlive
        // the sheet's window.
        this.dismissLoadingDialog();
        super.onDestroyView();
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.sheet_account, viewGroup, false);
        final RecyclerView recyclerView = inflate.findViewById(R.id.recycler_sessions);
        this.loadingBar = inflate.findViewById(R.id.progress_loading);
        this.emailLayout = inflate.findViewById(R.id.linear_layout_email);
        this.emailView = inflate.findViewById(R.id.txt_email);
        this.usernameView = inflate.findViewById(R.id.txt_username);
        this.expireDateView = inflate.findViewById(R.id.txt_expire_date);
        this.extendCard = inflate.findViewById(R.id.card_view_extend);
        (this.extendButton = inflate.findViewById(R.id.btn_extend)).setOnClickListener(this);
        // The extend card and email row start hidden.
        this.extendCard.setVisibility(View.GONE);
        this.emailLayout.setVisibility(View.GONE);
        // Kind 0 counts username taps, and kind 1 checks the counts and then counts expiry-date
        // taps (see ClickCounterListener).
        this.usernameView.setOnClickListener(new ClickCounterListener(this, 0));
        this.expireDateView.setOnClickListener(new ClickCounterListener(this, 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflate.getContext()));
        (this.sessionAdapter = new MultiRowAdapter()).items = new ArrayList<>();
        sessionAdapter.owner = this;
        recyclerView.setAdapter(this.sessionAdapter);
        recyclerView.addItemDecoration(new BottomSpacingDecoration(16));
        return inflate.getRootView();
    }

    public final void dismissLoadingDialog() {
        // Checks isShowing so the call works when no dialog is up; the field is cleared in every
        // case, so the next removal builds a fresh dialog.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
        }
        this.loadingDialog = null;
    }

    @Override
    public final void onClick(View view) {
        if (view == extendButton) {
            // The account sheet closes first, and this happens only when the tapped view is the
            // extend button.
            dismiss();
            BaseVpnActivity activity = (BaseVpnActivity) getActivity();
            // A new PurchaseSheet is shown under this tag only while no fragment has that tag.
            if (activity != null && activity.getSupportFragmentManager().findFragmentByTag("purchase_dialog_fragment") == null) {
                PurchaseSheet purchaseSheet = new PurchaseSheet(this.selectedProduct);
                purchaseSheet.show(activity.getSupportFragmentManager(), "purchase_dialog_fragment");
            }
        }
    }
}
