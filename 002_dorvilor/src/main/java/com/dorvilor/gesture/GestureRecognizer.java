package com.dorvilor.gesture;

import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Matches a stroke against named templates: the stroke is sampled down to 16 points, normalized in
 * position, rotation and size, and compared to each template over a range of rotations.
 */
public class GestureRecognizer {

  /**
   * Each template needs at least 16 points already in the stroke's normalized frame, since only
   * the first 16 are compared without resampling.
   */
  private HashMap<String, List<Point>> templates;

  //Constructor
  public GestureRecognizer() {
    templates = new HashMap<>();
  }

  public final void  addTemplate(String name, List<Point> points) {
    // A template added under an existing name replaces the earlier one.
    templates.put(name, points);
  }

  /**
   * Returns the mean point distance to the closest template, or Infinity when none was added. An
   * empty or null list throws.
   */
  public final float recognize(List<Point> points) {

    //Step1. sample the stroke down to 16 points
    List<Point> newPoints = new ArrayList<>(16);
    int size = points.size();
    for (int i = 0; i < 16; i++) {
      // Index (size-1)*i/15 picks evenly from first to last; e.g. 31 points give indices 0, 2, 4 …
      // 30. With fewer than 16 points, some are repeated; each pick is a copy, so a repeated point
      // is moved only once.
      Point picked = points.get(Math.max(0, (size - 1) * i / 15));
      newPoints.add(new Point(picked.getX(), picked.getY()));
    }

    //Step2. move the centroid to the origin
    Point center = centroid(newPoints);
    translate(newPoints, (float) -center.getX(), (float) -center.getY());

    //Step3. rotate so that the first point lies at angle zero
    Point firstPoint = newPoints.get(0);
    float indAngle = (float) Math.atan2(firstPoint.getY(), firstPoint.getX());
    ArtisanDebug.d("", "FirstPointAngle = " + ((indAngle * 360)/(2 * Math.PI)));
    // The sampled copies are changed in place from here on; the stroke itself stays unchanged.
    rotate(newPoints, 16, -indAngle);

    //Step4. scale so that the larger side of the bounding box becomes 2
    Point min = new Point(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    Point max = new Point(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    for (int i = 0; i < 16; i++) {
      Point point = newPoints.get(i);
      if (point.getX() < min.getX()) {
        min.setX(point.getX());
      }
      if (point.getY() < min.getY()) {
        min.setY(point.getY());
      }
      if (point.getX() > max.getX()) {
        max.setX(point.getX());
      }
      if (point.getY() > max.getY()) {
        max.setY(point.getY());
      }
    }
    // Only the larger side becomes 2, which keeps the aspect ratio; e.g. a 40 by 10 box becomes 2
    // by 0.5. A single repeated point gives size 0, an infinite factor and NaN coordinates.
    float scaleFactor = (float) (2.0 / Math.max(max.getX() - min.getX(), max.getY() - min.getY()));
    scale(newPoints, scaleFactor, scaleFactor);

    //Step5. move the centroid to the origin again
    Point scaledCenter = centroid(newPoints);
    translate(newPoints, (float) -scaledCenter.getX(), (float) -scaledCenter.getY());

    //Step6. find the template with the smallest distance
    double bestScore = Double.POSITIVE_INFINITY;

    String bestMatch = null;

    for (String key : templates.keySet()) {
      List<Point> list = templates.get(key);
      List<Point> templatePoints = new ArrayList<>();
      for (int i = 0; i < 16; i++) {
        // A template with fewer than 16 points throws here.
        templatePoints.add(list.get(i));
      }
      float d = goldenSectionSearch(newPoints, templatePoints);

      if (d < bestScore) {
        bestScore = d;
        bestMatch = key;
      }

    }

    ArtisanDebug.d("", String.format("Best match:%s Score:" + bestScore, bestMatch));

    return (float) bestScore;

  }

  private static Point centroid(List<Point> points) {
    Point c = Point.of(0.0, 0.0);

    // The helpers below work on exactly the first 16 points and throw on fewer.
    for (int i = 0; i < 16; i++) {
      Point p = points.get(i);
      c.setX(c.getX() + p.getX());
      c.setY(c.getY() + p.getY());
    }

    c.setX(c.getX() / 16);
    c.setY(c.getY() / 16);

    return c;
  }

  private static void translate(List<Point> points, float x, float y) {
    for (int i = 0; i < 16; i++) {
      Point point = points.get(i);
      point.setX(point.getX() + x);
      point.setY(point.getY() + y);
    }
  }

  /**
   * length is not read. All 16 points are rotated in place by the standard rotation matrix.
   */
  private static void rotate(List<Point> points, int length, float radian) {
    for (int i = 0; i < 16; i++) {
      Point point = points.get(i);
      double xNew = point.getX() * Math.cos(radian) - point.getY() * Math.sin(radian);
      double yNew = point.getX() * Math.sin(radian) + point.getY() * Math.cos(radian);
      point.setX(xNew);
      point.setY(yNew);
    }
  }

  private static void scale(List<Point> points, float sx, float sy) {
    for (int i = 0; i < 16; i++) {
      Point point = points.get(i);
      double newX = point.getX() * sx;
      double newY = point.getY() * sy;
      point.setX(newX);
      point.setY(newY);
    }
  }

  private static float pathDistance(List<Point> points1, List<Point> points2, int numPts) {
    float distanceBetweenStrokeGestures = 0;

    for (int i = 0; i < numPts; i++)  //assumes pts1.length == pts2.length
    {
      Point point1 = points1.get(i);
      Point point2 = points2.get(i);
      double xDistance = (point2.getX() - point1.getX());
      double yDistance = (point2.getY() - point1.getY());
      double magnitude = Math.sqrt(xDistance * xDistance + yDistance * yDistance);
      distanceBetweenStrokeGestures += (float) magnitude;
    }

    // Divides by 16 whatever numPts is, giving the mean distance per point.
    return distanceBetweenStrokeGestures / 16;
  }

  private static float distanceAtRotation(List<Point> newPoints, List<Point> templatePoints, float angle) {
    // Rotate copies so that the stroke stays unchanged between probes
    List<Point> rotatedPoints = new ArrayList<>(newPoints.size());
    for (Point point : newPoints) {
      rotatedPoints.add(new Point(point.getX(), point.getY()));
    }
    rotate(rotatedPoints, 16, angle);

    return pathDistance(rotatedPoints, templatePoints, 16);
  }

  // Golden section search for the smallest distance between -PI/4 and PI/4
  private float goldenSectionSearch(List<Point> newPoints, List<Point> templatePoints) {
    // π/4 radians, i.e. 45 degrees.
    float maxAngle = 0.7853982F;
    float a = -1.0f * maxAngle;
    float b = maxAngle;

    float newA;
    float newB;

    float d1, d2;
    // The inverse golden ratio, about 0.618; the probes sit at 38.2% and 61.8% of [a, b].
    float phi = (float) (0.5 * (-1.0 + Math.sqrt(5.0)));
    newA = (float) (phi * a + (1.0 - phi) * b);
    newB = (float) ((1.0 - phi) * a + phi * b);
    d1 = distanceAtRotation(newPoints, templatePoints, newA);
    d2 = distanceAtRotation(newPoints, templatePoints, newB);

    // Each round shrinks the bracket to 0.618 of its width and reuses one probe, so only one new
    // distance is computed. From a width of 1.571, it drops below 0.1 after 6 rounds.
    while (Math.abs(b - a) > 0.1f) {
      // A smaller distance at newA means the minimum lies in [a, newB].
      if (d1 < d2) {
        b = newB;
        newB = newA; //Identity
        d2 = d1;
        newA = (float) (phi * a + (1.0 - phi) * b);
        d1 = distanceAtRotation(newPoints, templatePoints, newA);
      } else {
        a = newA;
        newA = newB; //Identity
        d1 = d2;
        newB = (float) ((1.0 - phi) * a + phi * b);
        d2 = distanceAtRotation(newPoints, templatePoints, newB);
      }
    }

    return Math.min(d1, d2);
  }
}
