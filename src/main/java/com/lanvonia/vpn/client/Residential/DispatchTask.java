/*
 * Posted task whose kind picks the work: kind 0 reruns a ResidentialManager scan, and any other
 * kind finishes a CountryRefresher probe. Each branch first checks that the ProbeSession it was
 * built with is still the running one, so a late post does nothing.
 */
package com.lanvonia.vpn.client.Residential;

import android.os.SystemClock;

import com.lanvonia.vpn.client.App;

import java.util.ArrayList;

import app.probe.CountryRefresher;
import probe.ProbeSession;

public final class DispatchTask implements Runnable {
    public final ProbeSession request;
    public final long value;
    public final Object target;
    public final int kind;

    public DispatchTask(Object target, ProbeSession request, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.request = request;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ResidentialManager manager = (ResidentialManager) this.target;
                // The post is dropped if a newer scan replaced this one, the session id changed,
                // or the network is no longer current.
                if (manager.activeScan != this.request || this.value != manager.sessionId || !manager.isNetworkCurrent()) return;
                manager.unsuccessfulOnly = false;
                manager.lastScanTime = SystemClock.elapsedRealtime();
                // After clearing unsuccessfulOnly and stamping the elapsed-realtime clock, the
                // scan runs directly on the thread executing this task.
                manager.scanRunnable.run();
                break;
            default:
                CountryRefresher refresher = (CountryRefresher) this.target;
                ProbeSession running = refresher.runningProbe;
                ProbeSession current = this.request;
                // This is the same staleness check for the refresher, and it also skips when the
                // refresher is disabled or paused.
                if (running != current || !refresher.enabled || refresher.paused) return;
                ArrayList countries = refresher.countries;
                int size = countries.size();
                int index = 0;
                while (index < size) {
                    Long entry = (Long) countries.get(index);
                    index++;
                    // Every tracked country found in this probe's finishedCountries is added to
                    // refreshedCountries.
                    if (current.finishedCountries.contains(entry)) refresher.refreshedCountries.add(entry);
                }
                long finishedGroup = this.value;
                // A non-negative value while cycling counts as a finished country, so the index
                // moves on and the next cycle starts. A negative value, for example -1, or a
                // refresher that is not cycling marks no servers and stops probing.
                if (finishedGroup >= 0 && refresher.cycling) {
                    App.logVpnService("UI country refresh completed: country=" + finishedGroup);
                    refresher.countryIndex++;
                    refresher.advanceCycle();
                } else {
                    refresher.hasNoServers = true;
                    refresher.probing = false;
                }
        }
    }
}
