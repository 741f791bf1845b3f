package holder;

import android.net.Uri;

import bean.ProxyBean;

/**
 * Two jobs, by kind. 10: a pair handed back together (payload, text). 26: a share link being
 * read, text being the link without its #name and payload its Uri; build() makes its outbound.
 */
public final class ValuePair {
    public final int kind;
    public Object payload;
    public Object text;

    public ValuePair(int kind, Object payload, Object text) {
        this.kind = kind;
        this.payload = payload;
        this.text = text;
    }

    /** The flag only tells this constructor apart; it carries no value. */
    public ValuePair(int kind, boolean unused) {
        this.kind = kind;
    }

    public ProxyBean build() {
        return ProxyBean.parse((String) text, (Uri) payload);
    }
}
