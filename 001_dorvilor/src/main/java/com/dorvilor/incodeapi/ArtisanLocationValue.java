/*
 * Immutable longitude/latitude pair for a geolocation profile variable. The constructor takes
 * longitude first, before latitude.
 */
package com.dorvilor.incodeapi;

/**
 * A location value of a profile variable: longitude and latitude, sent as "longitude,latitude".
 */
public final class ArtisanLocationValue {

	private final double longitude;
	private final double latitude;

	public ArtisanLocationValue(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
}
