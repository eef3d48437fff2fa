/*
 * Holds a fixed x and y float pair, read through getters.
 */
package com.dorvilor.trackevent;

public class EventLocation {
	float x;
	float y;
	
	public EventLocation(float x, float y) {
		this.x = x;
		this.y = y;
	}
	
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}
}
