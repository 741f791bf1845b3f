/*
 * Records an interface update into the active diagnostics session. It stores the phase, generation
 * and duration as string fields, then parses configJson with SessionDiagnostics.gson and collects
 * the protocol of each entry under "outbounds". Only protocols from a fixed list are kept, and the
 * recorded event name carries the phase.
 */
package app.core;

import android.text.TextUtils;

import app.json.TypeRef;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public final class InterfaceUpdateTask implements Runnable {
    public final String configJson;
    public final long durationMs;
    public final long generation;
    public final String phase;

    public InterfaceUpdateTask(long generation, long durationMs, String phase, String configJson) {
        this.phase = phase;
        this.generation = generation;
        this.durationMs = durationMs;
        this.configJson = configJson;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!SessionDiagnostics.active) {
            return;
        }
        Map fields = SessionDiagnostics.fields;
        fields.put("interface_update_phase", this.phase);
        fields.put("interface_update_generation", Long.toString(this.generation));
        fields.put("interface_update_duration_ms", Long.toString(this.durationMs));
        fields.put("interface_update_scope", "all_reusable_outbounds");
        // Stays "unknown" when no listed protocol is found or parsing fails.
        String protocols = "unknown";
        // Any RuntimeException while parsing or walking the config is swallowed, leaving protocols
        // as "unknown".
        try {
            com.google.gson.h config = (com.google.gson.h) SessionDiagnostics.gson.c(this.configJson, new TypeRef<>(com.google.gson.h.class));
            // A TreeSet sorts and removes duplicates: outbounds of vless, trojan and vless give
            // "trojan,vless".
            TreeSet treeSet = new TreeSet();
            Iterator it = config.r("outbounds").l.iterator();
            while (it.hasNext()) {
                String protocol = ((com.google.gson.f_2) it.next()).d().q("protocol").f();
                // Protocols not named below are skipped and never reach the recorded list.
                switch (protocol) {
                    case "anytls":
                    case "hysteria2":
                    case "shadowsocks":
                    case "ssh":
                    case "trojan":
                    case "tuic":
                    case "vless":
                    case "vmess":
                        treeSet.add(protocol);
                        break;
                }
            }
            if (!treeSet.isEmpty()) {
                protocols = TextUtils.join(",", treeSet);
            }
        } catch (RuntimeException e) {
        }
        fields.put("interface_update_configured_protocols", protocols);
        SessionDiagnostics.record("interface_update_".concat(this.phase));
    }
}
