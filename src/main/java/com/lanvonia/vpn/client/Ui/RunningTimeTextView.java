package com.lanvonia.vpn.client.Ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * Shows the time since startTimeMillis (wall clock, as GeneralVpnService reports it) as HH:MM:SS,
 * once a second while running.
 */
public class RunningTimeTextView extends AppCompatTextView {
    public long startTimeMillis;
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            setText(formatElapsed(startTimeMillis));
            handler.postDelayed(this, 1000L);
        }
    };

    public RunningTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A start in the future counts as 0. Example: 3,723,000 ms ago gives "01:02:03". */
    public static String formatElapsed(long startMillis) {
        long seconds = Math.max(0L, System.currentTimeMillis() - startMillis) / 1000L;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }

    /** Drops a pending tick and, while running, ticks again one second from now. */
    public final void restartTicking() {
        handler.removeCallbacks(tickRunnable);
        if (running) handler.postDelayed(tickRunnable, 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(tickRunnable);
        super.onDetachedFromWindow();
    }
}
