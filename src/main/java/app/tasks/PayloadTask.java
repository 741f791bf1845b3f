/*
 * Runs one of several background jobs chosen by taskId, each reading its object from payload. The
 * jobs are a login, the one-minute retry chain for pending requests, a residential scan restart,
 * closing the kill switch's TUN descriptor, one cycle of the recovery monitor, the probe worker
 * loop, a button update and app initialization. Case 12 schedules itself again through the
 * monitor's scheduler, and case 17 keeps running until its ProbeSession stops. An id with no case
 * does nothing, and a payload of the wrong type throws ClassCastException at the cast.
 */
package app.tasks;

import android.os.ParcelFileDescriptor;

import com.lanvonia.vpn.client.App;

import java.io.IOException;

/**
 * A fixed pair of job id and payload; each run reads the payload afresh, so one task object can be
 * posted or scheduled many times.
 */
public final class PayloadTask implements Runnable {
    public final int taskId;
    public final Object payload;

    public PayloadTask(int taskId, Object payload) {
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (taskId) {
            // Logs in with a new DefaultStatusListener of kind 7 and false as the second argument.
            case 8:
                ((com.lanvonia.vpn.client.Api.VpnSessionManager) payload).login(new listeners.DefaultStatusListener(7), false);
                return;

            case 9: {
                com.lanvonia.vpn.client.Api.DelayedRefresh controller =
                        (com.lanvonia.vpn.client.Api.DelayedRefresh) payload;
                // While requests remain, the check repeats every 60,000 ms (one minute) and a
                // login is attempted each time. Once the list is empty, the chain stops.
                if (!controller.pending.isEmpty()) {
                    ((com.lanvonia.vpn.client.Api.VpnSessionManager) controller.host.delegate).mainHandler.postDelayed(
                            controller.refreshTask,
                            60_000L
                    );
                    // The next check is posted before retryAction runs, so the chain goes on even
                    // if retryAction throws.
                    controller.retryAction.run();
                }
                return;
            }

            case 10: {
                com.lanvonia.vpn.client.Residential.ResidentialManager controller =
                        (com.lanvonia.vpn.client.Residential.ResidentialManager) payload;
                // A restart needs a connection, a config and a ready controller. stop, prepare and
                // start run in that order.
                if (controller.activeScan != null
                        && controller.catalog != null
                        && controller.canScan()) {
                    controller.stopScan();
                    // Rebuilding and notifying between stop and start lets observers update before
                    // the new scan begins.
                    controller.rebuildSummary(); controller.notifyObservers();
                    controller.startScan();
                }
                return;
            }

            case 11: {
                ParcelFileDescriptor tun = (ParcelFileDescriptor) payload;
                try {
                    // A close failure is only logged, not rethrown.
                    tun.close();
                } catch (IOException e) {
                    // Concatenating e puts the exception's toString text in the log.
                    App.logKillSwitch("Unable to close kill switch TUN: " + e);
                }
                return;
            }

            case 12: {
                com.lanvonia.vpn.client.Service.RecoveryMonitor worker =
                        (com.lanvonia.vpn.client.Service.RecoveryMonitor) payload;
                // stopped is rechecked after every call that can block or call out. An early
                // return inside the try skips rescheduling, because the finally block also tests
                // stopped.
                if (worker.stopped) {
                    return;
                }

                // Taken before any check, so the delay computed in finally counts the whole cycle,
                // sleeps and probes included.
                final long startedAt = timing.Scheduler.now();

                try {
                    boolean wasInternetLost = worker.internetLost;
                    // The loss flag is consumed here, so each loss report affects only one check.
                    worker.internetLost = false;

                    boolean internetAvailable = worker.hasInternet();

                    // After a reported loss, the check is repeated once after 350 ms before the
                    // network is treated as down.
                    if (wasInternetLost && !internetAvailable && !worker.stopped) {
                        Thread.sleep(350L);

                        if (!worker.stopped) {
                            internetAvailable = worker.hasInternet();
                        }
                    }

                    if (worker.stopped) {
                        return;
                    }

                    if (internetAvailable) {
                        // Any success clears the failure streak, so two failed checks must come in
                        // a row to trigger the main-path probe.
                        worker.failures = 0;

                        if (!worker.online) {
                            // Each state change carries a fresh, larger generation number. online
                            // is set only after the callback returns and the monitor is still
                            // running.
                            worker.listener.onStateChanged(true, ++worker.generation);

                            if (worker.stopped) {
                                return;
                            }

                            worker.online = true;
                            worker.recoveryPending = true;
                            worker.listener.log("internet returned; main-pool recovery started");
                        }

                    } else if (wasInternetLost || ++worker.failures >= 2) {
                        // Reached after a reported loss or on the second failed check in a row;
                        // after a reported loss the || short-circuits and failures is not
                        // incremented. For example, with failures at 0 one failed check makes it 1
                        // and nothing else happens, and a second makes it 2 and runs the 1500 ms
                        // probe.
                        boolean mainReachable =
                                worker.listener.probeMainPath(1500);

                        if (worker.stopped) {
                            return;
                        }

                        // A reachable main path overrides the failed internet check and counts as
                        // online.
                        if (mainReachable) {
                            worker.failures = 0;

                            if (!worker.online) {
                                worker.listener.onStateChanged(true, ++worker.generation);

                                if (worker.stopped) {
                                    return;
                                }

                                worker.online = true;
                                worker.recoveryPending = true;
                                worker.listener.log("main path reachable despite ICMP failure; recovery started");
                            }

                        } else if (worker.online) {
                            // Offline is reported only on the change from online; while already
                            // offline, failed probes change nothing.
                            worker.listener.onStateChanged(false, ++worker.generation);

                            if (worker.stopped) {
                                return;
                            }

                            // Nothing is torn down here; only the flags change and a log line is
                            // written.
                            worker.online = false;
                            // Dropping the pending recovery means a new one starts only after the
                            // next change to online.
                            worker.recoveryPending = false;
                            worker.listener.log("waiting for internet; TUN and core retained");
                        }
                    }

                    // Runs in the same cycle as the change to online, so recovery is requested at
                    // once.
                    if (!worker.stopped && worker.online && worker.recoveryPending) {
                        worker.listener.log("main-pool recovery attempt requested");
                        worker.listener.requestRecovery();

                        // recoveryPending is cleared only when the longer probe succeeds.
                        // Otherwise recovery is requested again on every cycle.
                        if (!worker.stopped && worker.listener.probeMainPath(5000) && !worker.stopped) {
                            worker.recoveryPending = false;
                            worker.listener.log("main-pool TLS path confirmed; recovery completed");
                        }
                    }

                } catch (InterruptedException e) {
                    // The interrupt flag is restored. The finally block still reschedules unless
                    // the monitor is stopped.
                    Thread.currentThread().interrupt();

                } catch (Exception e) {
                    // Failures after stop are not logged; either way the finally block decides
                    // whether to reschedule.
                    if (!worker.stopped) {
                        worker.listener.log(
                                "recovery check failed: "
                                        + e.getClass().getSimpleName());
                    }

                } finally {
                    // Reschedule the next check, keeping a 15 second period between starts
                    if (!worker.stopped) {
                        // Worked example: a check taking 4,000 ms schedules the next one in 11,000
                        // ms. One taking 20,000 ms schedules it at 0, so it runs at once.
                        worker.scheduler.schedule(
                                new PayloadTask(12, worker),
                                Math.max(0L, 15_000L - (timing.Scheduler.now() - startedAt)));
                    }
                }
                return;
            }

            case 17:
                // Blocks this thread until the probe session stops or the thread is interrupted.
                probeLoop();
                return;

            case 18: {
                app.residential.ButtonStateController task = (app.residential.ButtonStateController) payload;
                // The time value is captured here before posting, so the DelayedTask gets the
                // value from this moment even if lastUpdateTime changes before it runs.
                long requestId = task.lastUpdateTime;
                // View.post runs the DelayedTask on the button's UI thread.
                task.button.post(new app.sheets.DelayedTask(task, requestId, 1));
                return;
            }

            case 19:
                // payload must be the App; initialization runs on whichever thread runs this task.
                startup.AppInitializer.initialize((App) payload);
                return;
        }
    }

    /**
     * Worker loop over the session's probe queue. It takes a task, probes it, retries status 3,
     * records and logs every other result, and finishes the scan when the last pending task
     * completes. running is checked around each blocking step, so a stopped session drops results
     * instead of recording them.
     */
    private void probeLoop() {
        probe.ProbeSession scheduler = (probe.ProbeSession) payload;
        while (scheduler.running) {
            try {
                // take blocks until a task arrives; an interrupt while waiting lands in the catch
                // and ends the loop.
                app.probe.PrioritizedConfig task = scheduler.probeQueue.take();
                if (scheduler.running) {
                    // Start time for the elapsedMs value in the log below, converted there from
                    // nanoseconds to milliseconds.
                    long startedAt = System.nanoTime();
                    app.probe.ProbeResult result = scheduler.probeServer(task.config);

                    // A result that arrives after stop or interrupt is dropped, and the loop ends
                    // at the break below.
                    if (scheduler.running && !Thread.currentThread().isInterrupted()) {
                        // Status 3 is retried: the task goes back on the tail of the queue after
                        // 250 ms, but only while the scheduler is still running.
                        if (result.status == 3) {
                            App.logVpnService("UI probe retry pending: scope="
                                    + scheduler.scopeName()
                                    + ", scan="
                                    + scheduler.scanId
                                    + ", country="
                                    + task.config.countryId
                                    + ", server="
                                    + task.config.id);

                            // An interrupt during this sleep ends the loop through the catch, and
                            // the task is not put back on the queue.
                            Thread.sleep(250L);

                            // The running check and the offer happen under the session's monitor,
                            // the same one held when the scan is finished below.
                            synchronized (scheduler) {
                                if (scheduler.running) {
                                    scheduler.probeQueue.offer(task);
                                }
                                // The retried task still counts as pending, so pendingCount is not
                                // decremented.
                                continue;
                            }
                        }

                        App.logVpnService("UI probe complete: scope="
                                + scheduler.scopeName()
                                + ", scan="
                                + scheduler.scanId
                                + ", country="
                                + task.config.countryId
                                + ", server="
                                + task.config.id
                                + ", status="
                                + app.probe.ChipStateNames.label(result.status)
                                + ", pingMs="
                                + result.latencyMs
                                + ", elapsedMs="
                                + (System.nanoTime() - startedAt) / 1_000_000L);

                        // Keyed by country and server id, for example country 3 and server 17 give
                        // "3:17".
                        scheduler.serverResults.put(task.config.countryId + ":" + task.config.id, result);

                        if (task.config.countryId != scheduler.primaryCountry
                                && scheduler.cache.get(task.config.id) != null) {
                            throw new ClassCastException();
                        }

                        scheduler.scheduled.remove(task.config);
                        scheduler.onCountryNodeDone(task.config.countryId);
                        // Listeners are notified here only for other countries; primary-country
                        // results are not announced at this step.
                        if (task.config.countryId != scheduler.primaryCountry) {
                            scheduler.notifyListeners();
                        }

                        // Only the task that brings the remaining count to zero finishes the scan.
                        if (scheduler.pendingCount.decrementAndGet() != 0) {
                            // For example, with 4 pending, the first three tasks to finish see 3,
                            // 2 and 1 left and go back to take the next task; the fourth sees 0
                            // and finishes the scan.
                            continue;
                        }

                        synchronized (scheduler) {
                            // A stopped session skips saving and finishing, and the loop then ends
                            // at the break.
                            if (scheduler.running) {
                                try {
                                    // The cache is persisted only when primaryCountry is
                                    // negative. A persist failure is logged, and finishScan runs
                                    // either way.
                                    if (scheduler.primaryCountry < 0L) {
                                        scheduler.saveScanResults();
                                    }
                                } catch (RuntimeException e10) {
                                    App.logVpnService("UI cache persist failed: " + e10.getMessage());
                                } finally {
                                    scheduler.finish();
                                }
                                // The worker stays in the loop after finishing and waits on take
                                // for further tasks.
                                continue;
                            }
                        }
                    }
                }
            } catch (InterruptedException e9) {
                // Restores the interrupt flag before the loop exits.
                Thread.currentThread().interrupt();
            }
            // Reached when the loop is interrupted or when no branch continued, so either case
            // ends the loop.
            break;
        }
    }
}
