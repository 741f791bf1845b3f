package com.lanvonia.vpn.client.Ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.AppHelpers;
import app.residential.ChipEntranceStarter;
import app.residential.ChipPreDrawListener;
import app.residential.ChipStateTask;
import app.residential.RingProgressDrawable;
import app.residential.TrafficQuota;
import app.residential.VisibilityState;
import format.TrafficFormat;

/**
 * The residential traffic chip of the connected screen: a ring of the share left and the amount
 * left. It shows only for a residential connection with a known quota. Entry mode 1 (right after
 * a new connection) slides it in; any other mode shows it at once.
 */
public final class ResidentialTrafficChip extends AppCompatTextView {
    public final VisibilityState state = new VisibilityState();
    public final RingProgressDrawable ring;
    public int entryMode = 2;
    /** The posted ChipEntranceStarter, or a posted hide. */
    public Runnable hideAction;
    /** The entrance step run after the chip is laid out (ChipStateTask mode 1). */
    public Runnable endAction;
    public ViewTreeObserver preDrawObserver;
    public ChipPreDrawListener preDrawListener;
    public boolean preDrawPending;

    public ResidentialTrafficChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ring = new RingProgressDrawable(density);
        int size = Math.round(16f * density);
        ring.setBounds(0, 0, size, size);
        setCompoundDrawablesRelative(ring, null, null, null);
        setCompoundDrawablePadding(Math.round(6f * density));
        int padH = Math.round(12f * density);
        int padV = Math.round(6f * density);
        setPadding(padH, padV, padH, padV);
        setTextColor(0xFFF4F6FF);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC1B2233);
        background.setCornerRadius(100f * density);
        setBackground(background);
        setVisibility(View.GONE);
    }

    public void setEntryMode(int mode) {
        entryMode = mode;
    }

    public void updateTraffic(TrafficQuota quota, boolean visible) {
        boolean known = quota.isKnown() || quota.status == 3;
        boolean show = visible && known && AppHelpers.isResidentialSelected();
        if (known) {
            setText(quota.status == 3 ? "Traffic limit reached" : TrafficFormat.leftText(quota) + (quota.total > 0 ? " left" : ""));
            // 10000 is a full ring; no total counts as full.
            ring.setLevel(quota.total > 0 ? (int) (quota.remaining() * 10000L / quota.total) : 10000);
            setContentDescription(TrafficFormat.percentText(quota) + " residential traffic left");
        }
        switch (state.transition(show)) {
            case 4:
                cancelPending();
                if (getVisibility() == View.VISIBLE && areAnimationsEnabled()) {
                    // Fades out; ChipStateTask mode 0 hides it unless it was shown again meanwhile.
                    animate().alpha(0f).setDuration(150L).withEndAction(new ChipStateTask(this, state.version, 0)).start();
                    return;
                }
                setChipVisible(false);
                return;
            case 1:
                cancelPending();
                setChipVisible(false);
                return;
            case 2:
            case 3:
                cancelPending();
                if (entryMode != 1 || !areAnimationsEnabled()) {
                    setChipVisible(true);
                    return;
                }
                // Slides in from 24 dp to the right once the screen has settled.
                hideAction = new ChipEntranceStarter(this, state.version, 24f * getResources().getDisplayMetrics().density);
                postDelayed(hideAction, 300L);
                return;
            default:
        }
    }

    public void cancelPending() {
        if (hideAction != null) removeCallbacks(hideAction);
        hideAction = null;
        if (endAction != null) removeCallbacks(endAction);
        endAction = null;
        ViewTreeObserver observer = preDrawObserver;
        if (observer != null && observer.isAlive()) observer.removeOnPreDrawListener(preDrawListener);
        preDrawObserver = null;
        preDrawListener = null;
        preDrawPending = false;
        animate().cancel();
    }

    public void setChipVisible(boolean visible) {
        animate().cancel();
        setAlpha(1f);
        setTranslationX(0f);
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** False when the user turned animations off (animator duration scale 0). */
    public boolean areAnimationsEnabled() {
        return Settings.Global.getFloat(getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    public boolean isDisplayed() {
        return isAttachedToWindow() && isShown() && getWidth() > 0;
    }

    /** Waits for the next pre-draw pass in which the chip is displayed (ChipPreDrawListener kind 0). */
    public void attachPreDrawListener() {
        if (preDrawListener != null || preDrawPending) return;
        preDrawObserver = getViewTreeObserver();
        preDrawListener = new ChipPreDrawListener(0, this);
        preDrawObserver.addOnPreDrawListener(preDrawListener);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelPending();
        super.onDetachedFromWindow();
    }
}
