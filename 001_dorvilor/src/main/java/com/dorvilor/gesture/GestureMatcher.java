/*
 * Scores a drawn stroke against stored templates by shape, ignoring position and size and
 * searching rotations up to 45 degrees either way. matchScore resamples the stroke to 16 copied
 * points, centres them, turns them so the first point lies on the positive x axis, scales the
 * larger bounding box side to 2 and centres them again. Each template's first 16 points are
 * compared by bestRotationDistance, a golden section search over rotation. The lowest mean point
 * distance over all templates is returned, so lower means closer.
 */
package com.dorvilor.gesture;

import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GestureMatcher {
    private HashMap<String,List<Point>> templates;
    public GestureMatcher() {
        templates = new HashMap<String, List<Point>>();
    }
    
    public final void addTemplate(String className, List<Point> gestureStroke) {
        // Adding a name again replaces its points; stored lists are read as they are, without
        // normalising.
        templates.put(className, gestureStroke);
    }
    
    public final float matchScore(List<Point> gesturePoints) {
        // Resample the gesture to 16 points
        List<Point> gestureStroke = new ArrayList<Point>(16);
        int numPoints = gesturePoints.size();
        // Example: a 4-point stroke gives index 0 for i 0 to 4, 1 for 5 to 9, 2 for 10 to 14 and 3
        // for i 15; an empty list makes get(0) throw.
        for(int i=0; i< 16; i++) {
            // Points are picked by index, not by distance along the stroke. For example, 31 points
            // give indexes 0, 2, 4, ..., 30. Each pick is copied, so the transforms below change
            // neither the caller's points nor a point picked twice from a short stroke.
            Point picked = gesturePoints.get(Math.max(0, (numPoints - 1)*i / 15));
            gestureStroke.add(new Point(picked.getX(), picked.getY()));
        }

        // Translate the center to 0,0 and rotate according to orientation of the first point
        Point centroid = centroid(gestureStroke);
        translate(gestureStroke, (float) - centroid.getX(), (float) -centroid.getY());
        Point firstPoint = gestureStroke.get(0);
        // atan2 gives radians from -pi to pi; rotating by the negative puts the first point on the
        // positive x axis.
        float firstPointAngle = (float )Math.atan2(firstPoint.getY(), firstPoint.getX());
        ArtisanDebug.d("", "FirstPointAngle = " +  firstPointAngle * 360/ 6.283185307179586);
        rotate(gestureStroke, 16, (float) -firstPointAngle);
        
        Point minPoint = new Point(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        Point maxPoint = new Point(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        for (int i = 0; i < 16; i++) {
            Point point = gestureStroke.get(i);
            if (point.getX() < minPoint.getX()) minPoint.setX(point.getX());
            if (point.getY() < minPoint.getY()) minPoint.setY(point.getY());
            if (point.getX() > maxPoint.getX()) maxPoint.setX(point.getX());
            if (point.getY() > maxPoint.getY()) maxPoint.setY(point.getY());
        }
        
        // Example: a 4 by 1 box gives scale 0.5, making the wider side 2 and keeping the aspect
        // ratio.
        float scale = (float) (2.0/Math.max(maxPoint.getX() - minPoint.getX(), maxPoint.getY() - minPoint.getY()));
        scale(gestureStroke, scale, scale);
        
        Point newCentroid = centroid(gestureStroke);
        translate(gestureStroke, (float) -newCentroid.getX(), (float) -newCentroid.getY());

        // With no templates the loop is skipped and positive infinity is returned, which is below
        // no finite threshold.
        double bestScore = Double.POSITIVE_INFINITY;
        String bestClassName = null;
        for (String className : templates.keySet()) {
            List<Point> t = templates.get(className);
            List<Point> gestureStroke2 = new ArrayList<Point>();
            // Only the first 16 template points are read, so a shorter template throws.
            for (int i = 0; i < 16; i ++ ){
                gestureStroke2.add(t.get(i));
            }
            float dist = bestRotationDistance(gestureStroke, gestureStroke2);
            if(dist < bestScore) {
                bestScore = dist;
                bestClassName = new String(className);
            }
        }
        // The class name only reaches the log; callers get just the score.
        ArtisanDebug.d("", String.format("Best match:%s Score:" + bestScore,bestClassName));
        return (float)bestScore;
    }
    
    private static Point centroid(List<Point> gestureStroke) {
        Point centroid = Point.of(0.0, 0.0);
        for (int i = 0; i < 16; i ++ ) {
            Point gesturePoint = gestureStroke.get(i);
            centroid.setX(centroid.getX() + gesturePoint.getX());
            centroid.setY(centroid.getY() + gesturePoint.getY());
        }
        centroid.setX(centroid.getX() / 16.0);
        centroid.setY(centroid.getY() / 16.0);
        return centroid;
    }
    
    private static void translate(List<Point> gestureStroke, float tx, float ty) {
        for (int i = 0; i < 16; i++) {
            Point gesturePoint = gestureStroke.get(i);
            gesturePoint.setX(gesturePoint.getX() + tx);
            gesturePoint.setY(gesturePoint.getY() + ty);
        }
    }
    
    private static void rotate(List<Point> gestureStroke, int numPoints, float theta) {
        // rotate around the center place
        for (int i = 0; i < numPoints; i++) {
            Point pt = gestureStroke.get(i);
            // Counter-clockwise rotation by theta radians about the origin, which after centring
            // is the centroid.
            double x = pt.getX() * Math.cos(theta) - pt.getY() * Math.sin(theta);
            double y = pt.getX() * Math.sin(theta) + pt.getY() * Math.cos(theta);
            pt.setX(x);
            pt.setY(y);
        }
    }
    
    private static void scale(List<Point> gestureStroke, float sx, float sy) {
        for (int i = 0; i < 16; i ++) {
            Point gesturePoint = gestureStroke.get(i);
            double x = gesturePoint.getX() * sx;
            double y = gesturePoint.getY() * sy;
            gesturePoint.setX(x);
            gesturePoint.setY(y);
        }
    }
    
    private static float averageDistance(List<Point> pointCloud1, List<Point> pointCloud2, int numPoints) {
        float distance = 0f;
        for (int i = 0; i < numPoints; i++) {
            Point p1 = pointCloud1.get(i);
            Point p2 = pointCloud2.get(i);
            double xd = p2.getX() - p1.getX();
            double yd = p2.getY() - p1.getY();
            distance += (float) Math.sqrt(xd*xd + yd*yd);
        }
        return (distance / numPoints);
    }
    
    private static float rotatedDistance(List<Point> points1, List<Point> points2, float theta) {
        // Rotates copies, so the gesture stays unchanged between probes and templates
        List<Point> newpoints = new ArrayList<Point>(points1.size());
        for (Point point : points1) {
            newpoints.add(new Point(point.getX(), point.getY()));
        }
        // Checked only when assertions are enabled.
        assert 16 == points1.size(): "points size is not the same!";
        rotate(newpoints, 16, theta);
        return averageDistance(newpoints, points2, 16);
    }
    
    // Golden section search for the rotation with the smallest distance
    private float bestRotationDistance(List<Point> gesturePoints, List<Point> gestureTemplate) {
        float init_x1;
        float init_x2;
        // Search range is minus to plus pi/4 radians.
        float init_a = -0.7853982F;
        float init_b = 0.7853982F;
        
        // phi is about 0.618, which puts the first probes near -0.185 and +0.185 radians.
        float phi = (float) (0.5 * (-1.0 + Math.sqrt(5.0)));
        init_x1 = (float) (phi * init_a + (1.0 - phi) * init_b);
        float fx1 = rotatedDistance(gesturePoints,gestureTemplate, init_x1);
        init_x2 = (float) ((1.0 - phi) * init_a + phi * init_b);
        float fx2 = rotatedDistance(gesturePoints, gestureTemplate, init_x2);
        
        float localMinimumX1 = init_x1;
        float localMinimumX2 = init_x2;
        float localMinimumFx1 = fx1;
        float localMinimumFx2 = fx2;
        
        float a = init_a;
        float b = init_b;
        
        // Each step keeps the side with the smaller probe, shrinks the range by phi and reuses one
        // probe. From width 1.571 it takes 6 steps to reach 0.0875, 8 distance evaluations in all.
        while (Math.abs(b - a) > 0.1F) {
            if (localMinimumFx1 < localMinimumFx2) {
                b = localMinimumX2;
                localMinimumX2 = localMinimumX1;
                localMinimumFx2 = localMinimumFx1;
                localMinimumX1 = (float) (phi * a +  (1.0 - phi) * b);
                localMinimumFx1 = rotatedDistance(gesturePoints, gestureTemplate, localMinimumX1);
            } else {
                a = localMinimumX1;
                localMinimumX1 = localMinimumX2;
                localMinimumFx1 = localMinimumFx2;
                localMinimumX2 = (float) ((1.0 - phi) * a + phi * b);
                localMinimumFx2 = rotatedDistance(gesturePoints, gestureTemplate, localMinimumX2);
            }
        }
        // The result is the smaller final distance, not the angle that gave it.
        return Math.min(localMinimumFx1, localMinimumFx2);

    }
}
