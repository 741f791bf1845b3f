/*
 * Draws a circular progress ring: a faint full track with an arc over it whose length follows the
 * drawable's level. A level change only triggers a redraw. draw recomputes the circle from the
 * current bounds each time, so the ring fills the largest centered square. Alpha and the color
 * filter are applied to both paints together.
 */
package app.residential;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class RingProgressDrawable extends Drawable {
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF ovalRect = new RectF();
    public final float strokeWidth;

    public RingProgressDrawable(float density) {
        // Stroke is 3.5 dp in pixels, so density 2 gives 7 px.
        this.strokeWidth = 3.5f * density;
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(0x29ffffff);   // 16% white
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xfff2c53d);
    }

    @Override
    public boolean onLevelChange(int level) {
        // Returning true tells Drawable that the appearance changed with the level.
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke is centered on the path, so half a stroke is taken off each side to keep it
        // inside the bounds; 48 by 60 px bounds with a 7 px stroke give radius 20.5.
        float radius = Math.max(0f, (Math.min(bounds.width(), bounds.height()) - strokeWidth) / 2f);
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        ovalRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(ovalRect, backgroundPaint);
        // Level is clamped to 0 to 10000 and mapped to degrees, so level 2500 gives 90. The arc
        // starts at -90, the top of the circle, and level 0 draws no arc, leaving just the track.
        float sweepAngle = Math.max(0, Math.min(10000, getLevel())) * 360f / 10000f;
        if (sweepAngle > 0f) {
            canvas.drawArc(ovalRect, -90f, sweepAngle, false, progressPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Scales the track's 16% from the constructor color by the given alpha, so 255 gives 41.
        backgroundPaint.setAlpha(Math.round(alpha * 0.16f));
        progressPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        progressPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The ring never covers the corners of its bounds, so the drawable cannot report itself as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
