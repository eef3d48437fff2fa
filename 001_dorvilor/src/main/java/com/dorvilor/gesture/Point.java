package com.dorvilor.gesture;

/**
 * A mutable point. GestureMatcher edits coordinates in place, on copies of the stroke's points,
 * so the stroke itself is left as drawn.
 */
public final class Point {
    /**
     * Mutable. GestureRecognizer moves, rotates and scales copies of the stroke's points in place.
     */
    private double x;
    private double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Equivalent to the constructor.
     */
    public static Point of(double x, double y) {
        return new Point(x, y);
    }

    public final double getX() {
        return x;
    }

    public final void setX(double x) {
        this.x = x;
    }

    public final double getY() {
        return y;
    }

    public final void setY(double y) {
        this.y = y;
    }
        
    @Override
    public final String toString() {
        return "{" + "X: " + x + "," + "Y:" + y + "}";
    }
}
