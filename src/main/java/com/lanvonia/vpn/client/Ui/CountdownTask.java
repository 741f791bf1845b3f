package com.lanvonia.vpn.client.Ui;

import android.app.Activity;

/**
 * The thread behind TimeRemainingTextView.start2: from 00:00:00 it shows the time passed, once a
 * second, until the view stops running or leaves its activity.
 */
public final class CountdownTask implements Runnable {
    public final TimeRemainingTextView view;

    public CountdownTask(TimeRemainingTextView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        long start = System.currentTimeMillis();
        while (view.running) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
            Activity activity = TimeRemainingTextView.getActivityOf(view);
            if (activity == null) return;
            activity.runOnUiThread(() -> view.setText(RunningTimeTextView.formatElapsed(start)));
        }
    }
}
