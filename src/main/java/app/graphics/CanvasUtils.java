/*
 * Canvas and path helpers for drawing: display density lookup, layer saving across API levels,
 * trimming a path to a fractional window, and extracting a matrix's scale factor. trimPath and
 * measureScale take their scratch PathMeasure, Path and float[] objects from the static caches
 * below instead of allocating new ones, so those caches are shared by every caller of this class.
 */
package app.graphics;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.gms.internal.measurement.a5_2;

import java.io.Closeable;

public abstract class CanvasUtils {
   /**
    * Each cache is built with its own int argument; the casts in trimPath and measureScale show
    * that these yield a PathMeasure, two Paths and a float array that must have at least four
    * slots.
    */
   public static final caches.CatalogCache measureCache = new caches.CatalogCache(2);
   public static final caches.CatalogCache path1Cache = new caches.CatalogCache(3);
   public static final caches.CatalogCache path2Cache = new caches.CatalogCache(4);
   public static final caches.CatalogCache matrixCache = new caches.CatalogCache(5);

   public static final float HALF_SQRT2 = (float) (Math.sqrt(2) / 2d);

   public static float getDisplayDensity() {
      DisplayMetrics mat = Resources.getSystem().getDisplayMetrics();
      float f = mat.density;
      return f;
   }

   public static void saveLayer(Canvas paramCanvas, RectF paramRectF, Paint paramPaint) {
      saveLayerCompat(paramCanvas, paramRectF, paramPaint, 31);
   }

   @SuppressWarnings("deprecation")
   public static void saveLayerCompat(
           Canvas paramCanvas, RectF paramRectF, Paint paramPaint, int paramInt) {
      // API 23 and later drop the flag value, because this branch switches to the saveLayer
      // overload that takes no flags.
      if (Build.VERSION.SDK_INT < 23) {
         paramCanvas.saveLayer(paramRectF, paramPaint, paramInt);
      } else {
         paramCanvas.saveLayer(paramRectF, paramPaint);
      }
      a5_2.d();
   }

   /**
    * f and g are the start and end as fractions of the path length, h is an extra offset fraction,
    * and the result replaces path's contents. Example with length 100, f 0.8, g 0.2, h 0.5: start
    * 80 and end 20 are swapped to 20 and 80, the offset makes them 70 and 130, and since 130
    * exceeds the length the result joins 70..100 with 0..30.
    */
   public static void trimPath(Path path, float f, float g, float h) {
      PathMeasure pathMeasure = (PathMeasure) measureCache.get();
      Path path1 = (Path) path1Cache.get();
      Path path2 = (Path) path2Cache.get();

      pathMeasure.setPath(path, false);
      float length = pathMeasure.getLength();
      // A window of f 1 with g 0, or one where g is about f plus one (such as 0 to 1), or a path
      // shorter than one unit leaves path unchanged.
      if (f == 1f && g == 0f) {
         a5_2.d();
      } else if (length < 1f || Math.abs(g - f - 1f) < 0.01) {
         a5_2.d();
      } else {
         float start = f * length;
         float end = g * length;
         float newStart = Math.min(start, end);
         float newEnd = Math.max(start, end);

         float offset = h * length;
         newStart += offset;
         newEnd += offset;

         // If the trim path has rotated around the path, we need to shift it back.
         if (newStart >= length && newEnd >= length) {
            // floorDiv returns the wrapped position in whole units, so any fractional part of the
            // positions is lost here.
            newStart = GeometryUtils.floorDiv(newStart, length);
            newEnd = GeometryUtils.floorDiv(newEnd, length);
         }
         if (newStart < 0) {
            newStart = GeometryUtils.floorDiv(newStart, length);
         }
         if (newEnd < 0) {
            newEnd = GeometryUtils.floorDiv(newEnd, length);
         }

         // If the start and end are the same, the path should be empty.
         if (newStart == newEnd) {
            path.reset();
            a5_2.d();
            return;
         }

         // Move the start back by one length so the segment wraps across the path's origin.
         if (newStart >= newEnd) {
            newStart -= length;
         }

         path1.reset();
         pathMeasure.getSegment(newStart, newEnd, path1, true);

         if (newEnd > length) {
            path2.reset();
            pathMeasure.getSegment(0f, newEnd % length, path2, true);
            path1.addPath(path2);
         } else if (newStart < 0) {
            path2.reset();
            pathMeasure.getSegment(newStart + length, length, path2, true);
            path1.addPath(path2);
         }

         path.set(path1);
         a5_2.d();
      }
   }

   /**
    * Closes a Closeable, ignoring checked exceptions thrown by Closeable#close().
    * Runtime exceptions are rethrown and a null Closeable is ignored.
    */
   public static void closeQuietly(Closeable closeable) {
      if (closeable != null) {
         try {
            closeable.close();
         } catch (RuntimeException rethrown) {
            throw rethrown;
         } catch (Exception ignored) {
            /* Ignored */
         }
      }
   }

   public static float measureScale(Matrix matrix) {
      float[] points = (float[]) matrixCache.get();
      points[0] = 0;
      points[1] = 0;
      points[2] = HALF_SQRT2;
      points[3] = HALF_SQRT2;
      matrix.mapPoints(points);
      float scaleX = points[2] - points[0];
      float scaleY = points[3] - points[1];
      return (float) Math.hypot(scaleX, scaleY);
   }
}
