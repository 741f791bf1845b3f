/*
 * Paints a slanted band of light, a horizontal gradient, across the drawable inside a
 * rounded-rectangle clip. The caller moves the band by changing offsetX; draw reads it on each
 * call, so a new value shows on the next redraw. onBoundsChange rebuilds the clip path, which draw
 * uses as is, and the band's height follows the current bounds.
 */
package app.residential;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class SheenDrawable extends Drawable {
    /**
     * tan(-18 degrees) is about -0.325; used as an x skew, it shifts each row by y times this
     * value.
     */
    public final float skew = (float) Math.tan(Math.toRadians(-18.0));
    public final float sheenWidth;
    public final float cornerRadius;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();
    /** Horizontal position of the sheen. */
    public float offsetX;

    public SheenDrawable(float density) {
        // Band width is 170 dp and corner radius 8 dp in pixels, so density 2 gives 340 and 16.
        this.sheenWidth = 170f * density;
        this.cornerRadius = 8f * density;
        // Starting one band width left of the origin puts the band just outside the left edge
        // along the middle row.
        this.offsetX = -sheenWidth;
        int[] colors = {
                0x006ed2ff, 0x0f6ed2ff, 0x4d6ed2ff,
                0xbfbef0ff, 0xf2ffffff, 0x00ffffff, 0x00ffffff
        };
        float[] positions = {0f, 0.30f, 0.68f, 0.86f, 0.90f, 0.96f, 1f};
        // The gradient runs along x from 0 to sheenWidth in the band's own coordinates, matching
        // the rectangle drawn in draw, so it moves and slants with the band.
        paint.setShader(new LinearGradient(
                0, 0, sheenWidth, 0, colors, positions, Shader.TileMode.CLAMP));
        // SCREEN only brightens what lies below
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
        clipPath.reset();
        // The clip uses the real bounds, including their left and top, while the band is drawn
        // from the canvas origin.
        clipPath.addRoundRect(this.bounds, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        // Subtracting height times skew over two cancels the skew at mid-height: there x' = x +
        // offsetX + skew·h/2 − skew·h/2 = x + offsetX, so offsetX is the band's left edge along
        // the middle row.
        canvas.translate(offsetX - getBounds().height() * skew / 2f, 0);
        canvas.skew(skew, 0); // x' = x + y*tan(-18°): lower rows shift left
        canvas.drawRect(0, 0, sheenWidth, getBounds().height(), paint);
        // Restoring to the saved count undoes the clip, translate and skew, so later drawing on
        // the same canvas is unaffected.
        canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
