package com.dorvilor.gesture;

// Mutable point with double coordinates.
public final class Point {


  /**
   * Mutable. GestureRecognizer moves, rotates and scales the stroke's own Point objects in place.
   */
  private double x,y;

  public Point(double xc,double yc)
  {
    x = xc; y = yc;
  }

  public static Point of(double xc, double yc){
    return new Point(xc, yc);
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

  @Override public final String toString()
  {
    return "{X: " + x + ",Y:" + y + "}";
  }


}
