/*
 * Draws a circular gauge: a full ring in a fixed track colour, a coloured arc for the remaining
 * fraction, and a centred text label. The controller's render() writes fraction, arcColor,
 * textColor and label directly and then invalidates the view, and onDraw reads them. The card
 * supplies the dp-to-pixel conversion used for the stroke width.
 */
package app.residential;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import com.lanvonia.vpn.client.Ui.ResidentialTrafficCard;

public final class TrafficGaugeView extends View {
    public int arcColor;
    public final Paint arcPaint;
    public final RectF arcRect;
    public final ResidentialTrafficCard card;
    public int textColor;
    /**
     * render() passes a value from 0 to 1. Zero or less draws the ring only.
     */
    public double fraction = 0.0d;
    public String label = "—";
    /**
     * On API 28 and later, weight 600 is requested from the sans-serif family. Older versions use
     * the medium family by name.
     */
    public final Typeface labelTypeface = Build.VERSION.SDK_INT >= 28 ? Typeface.create(Typeface.SANS_SERIF, 600, false) : Typeface.create("sans-serif-medium", Typeface.NORMAL);

    public TrafficGaugeView(ResidentialTrafficCard residentialTrafficCard, Context context) {
        super(context);
        this.arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.arcRect = new RectF();
        this.card = residentialTrafficCard;
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float fDpToPx = this.card.dpToPx(5.0f);
        float width = getWidth() / 2.0f;
        float height = getHeight() / 2.0f;
        // The radius is half the smaller side minus half the stroke, so the stroke stays inside
        // the view. For example, 100x80 px with a 10 px stroke gives radius 35 around the centre
        // (50,40).
        float fMin = (Math.min(getWidth(), getHeight()) - fDpToPx) / 2.0f;
        RectF rectF = this.arcRect;
        rectF.set(width - fMin, height - fMin, width + fMin, fMin + height);
        Paint paint = this.arcPaint;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(fDpToPx);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(536870911);
        canvas.drawOval(rectF, paint);
        if (this.fraction > 0.0d) {
            paint.setColor(this.arcColor);
            // The arc starts at -90 degrees, which is 12 o'clock, and sweeps clockwise. A fraction
            // of 0.25 sweeps 90 degrees.
            canvas.drawArc(rectF, -90.0f, (float) (this.fraction * 360.0d), false, paint);
        }
        // The same Paint is reused for the label, so its style must be switched back to FILL.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(this.labelTypeface);
        // The size is 11 sp scaled by scaledDensity, so the label follows the user's font-size
        // setting.
        paint.setTextSize(11.0f * getResources().getDisplayMetrics().scaledDensity);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Moving the baseline by minus half of ascent plus descent centres the text vertically on
        // the view's middle.
        canvas.drawText(this.label, width, height - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), paint);
    }
}
