package app.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.lanvonia.vpn.client.Residential.AsnGroup;
import com.lanvonia.vpn.client.Residential.ResidentialManager;

import java.util.Locale;

/**
 * SUBMIT of the input dialog: shows the residential location of the typed ASN, or that the
 * current residential catalog has none.
 */
public final class DisplayAsn implements DialogInterface.OnClickListener {
    public final BaseVpnActivity activity;
    public final AsnInput input;

    public DisplayAsn(BaseVpnActivity activity, AsnInput input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.dismissAlertDialog();
        String asn = input.view.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (!asn.startsWith("AS")) asn = "AS" + asn;
        AsnGroup group = ResidentialManager.INSTANCE.findAsn(asn);
        String text = group == null ? asn + " is not a residential location."
                : group.countryName + " / " + asn + " (" + group.entries.size() + " nodes)";
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
