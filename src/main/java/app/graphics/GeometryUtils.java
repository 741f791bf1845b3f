/*
 * Small numeric and point helpers used by the drawing code, plus a key-path matcher that records
 * content whose name matches at a given depth.
 */
package app.graphics;

import android.graphics.PointF;

import animation.NamedContent;

import java.util.ArrayList;

import numeric.TextFormatter;

import paths.PathKey;

public abstract class GeometryUtils {
   public static final PointF ZERO = new PointF();

   /**
    * Truncates both floats to int and returns the remainder whose sign follows y, not the
    * quotient: x -3.5 and y 10 give i3 0, adjusted to -1, so the result is -3 + 10 = 7.
    */
   public static int floorDiv(float x, float y) {
      int i = (int) x;
      int i2 = (int) y;
      int i3 = i / i2;
      // if the signs are different and modulo not zero, round down
      if ((i ^ i2) < 0 && (i2 * i3 != i)) {
         i3--;
      }
      return i - (i3 * i2);
   }

   public static float lerp(float a, float b, float t) {
      return TextFormatter.interpolate(b, a, t, a);
   }

   /**
    * If min exceeds max, min is returned.
    */
   public static float clamp(float v, float min, float max) {
      return Math.max(min, Math.min(max, v));
   }

   public static PointF addPoints(PointF p1, PointF p2) {
      return new PointF(p1.x + p2.x, p1.y + p2.y);
   }

   public static void addMatchingNode(PathKey keyPath, int depth, ArrayList<PathKey> accumulator, PathKey parent, NamedContent content) {
      if (keyPath.matches(depth, content.getName())) {
         String name = content.getName();
         PathKey newK = new PathKey(parent);
         newK.keys.add(name);
         PathKey newKeyPath = new PathKey(newK);
         newKeyPath.resolved = content;
         accumulator.add(newKeyPath);
      }
   }
}
