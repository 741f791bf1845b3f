/*
 * Copies one fixed link to the system clipboard as plain text and confirms with a long toast, each
 * time the view it is set on is tapped.
 */
package activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Debug mode on the connected screen: a tap on the server link copies it.
 */
public final class ServerLinkListener implements View.OnClickListener {
    public final Context context;
    public final String link;

    public ServerLinkListener(Context context, String link) {
        this.context = context;
        this.link = link;
    }

    @Override
    public final void onClick(View view) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The new clip replaces whatever the clipboard held; "label" is only the clip's
        // description, while the copied text is link.
        clipboard.setPrimaryClip(ClipData.newPlainText("label", link));
        Toast.makeText(context, "Link copied to clipboard.", Toast.LENGTH_LONG).show();
    }
}
