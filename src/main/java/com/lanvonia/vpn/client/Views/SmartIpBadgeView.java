/*
 * Draws a fixed two-letter label in white, centered inside the view's padded area, and shrinks the
 * text when the area is too small for it. The constructor converts the text size (11sp) and the
 * inner horizontal and vertical margins (6dp and 2dp) to pixels once. Each onDraw resets the
 * shared Paint to that base size, measures the label, and scales it down to fit. It then draws the
 * label from a computed center point and baseline.
 */
package com.lanvonia.vpn.client.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lanvonia.vpn.client.R;

import androidx.core.content.res.ResourcesCompat;

public final class SmartIpBadgeView extends View {

    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float textSize;
    public final float horizontalPadding;
    public final float verticalPadding;

    public SmartIpBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint.setColor(Color.WHITE);
        // With CENTER alignment, the x passed to drawText is the middle of the text, which is why
        // onDraw passes centerX rather than a left edge.
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Restricted contexts get no custom font
        Typeface poppinsMedium = context.isRestricted() ? null
                : ResourcesCompat.getFont(context, R.font.poppins_medium);
        // A null typeface makes the Paint fall back to the default font.
        textPaint.setTypeface(poppinsMedium);

        // Scaled-pixel units follow the user's font scale. This is the largest size ever drawn,
        // because onDraw only shrinks it.
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f,
                getResources().getDisplayMetrics());

        horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f,
                getResources().getDisplayMetrics());

        verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f,
                getResources().getDisplayMetrics());
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        String smartLabel = "AI";

        // The view's own padding is removed here, and the inner margins are taken off again below.
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        float availableTextWidth = contentWidth - (horizontalPadding * 2f);
        float availableTextHeight = contentHeight - (verticalPadding * 2f);

        // Returning early avoids dividing into zero or negative space and draws nothing when the
        // badge is too small.
        if (availableTextWidth <= 0.0f || availableTextHeight <= 0.0f) {
            return;
        }

        // The Paint is shared across draws and still holds the last shrunken size. Without this
        // reset, each draw would measure the smaller text and the scale would compound.
        textPaint.setTextSize(textSize);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();

        float measuredTextWidth = textPaint.measureText(smartLabel);
        float measuredTextHeight = metrics.bottom - metrics.top;

        // Shrink the text only when it does not fit the badge
        float widthScale = availableTextWidth / measuredTextWidth;
        float heightScale = availableTextHeight / measuredTextHeight;
        // Example: at 22px the label measures 32 by 26 and there is 16 by 12 of room. The scales
        // are 0.5 and about 0.46, so the final size is about 22 × 0.46, roughly 10.2px.
        float finalTextSize = textSize * Math.min(1.0f, Math.min(widthScale, heightScale));

        textPaint.setTextSize(finalTextSize);

        // Metrics are read again because top and bottom change with the new size.
        Paint.FontMetrics targetMetrics = textPaint.getFontMetrics();
        float centerX = getPaddingLeft() + contentWidth / 2f;
        // Subtracting the average of top (negative) and bottom (positive) centers the glyph box.
        // For example, top -20 and bottom 6 place the baseline 7px below the center.
        float baseline = getPaddingTop() + contentHeight / 2f
                - (targetMetrics.top + targetMetrics.bottom) / 2f;

        canvas.drawText(smartLabel, centerX, baseline, textPaint);
    }
}
