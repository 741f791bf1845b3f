/*
 * Comparator whose kind selects between two orderings. Kind 1 sorts a PerAppAdapter's AppInfo
 * list, and any other kind moves the Session whose id equals the target string to the front.
 */
package app.ui;

import app.adapters.PerAppAdapter;
import app.config.AppInfo;

import app.model.Session;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;
    public final Object target;

    public SortComparator(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int result;
        switch (this.kind) {
            case 1:
                PerAppAdapter perAppAdapter = (PerAppAdapter) this.target;
                AppInfo appInfo = (AppInfo) obj;
                AppInfo appInfo2 = (AppInfo) obj2;
                // Apps in disabledApps sort after the others; within each group names compare
                // case-insensitively with null treated as "", then packageName breaks ties. For
                // example, an enabled "b" comes before a disabled "a".
                boolean contains = perAppAdapter.disabledApps.contains(appInfo.packageName);
                if (contains != perAppAdapter.disabledApps.contains(appInfo2.packageName)) {
                    result = contains ? 1 : -1;
                } else {
                    String str = appInfo.name;
                    if (str == null) {
                        str = "";
                    }
                    String str2 = appInfo2.name;
                    result = str.compareToIgnoreCase(str2 != null ? str2 : "");
                    if (result == 0) {
                        result = appInfo.packageName.compareToIgnoreCase(appInfo2.packageName);
                    }
                }
                break;
            default:
                String str3 = (String) this.target;
                Session entry = (Session) obj;
                Session entry2 = (Session) obj2;
                // When obj matches it is placed first; two non-matching sessions compare as 0, so
                // a stable sort keeps their relative order.
                if (str3.equals(entry.id)) {
                    result = -1;
                } else {
                    result = str3.equals(entry2.id) ? 1 : 0;
                }
                break;
        }
        return result;
    }
}
