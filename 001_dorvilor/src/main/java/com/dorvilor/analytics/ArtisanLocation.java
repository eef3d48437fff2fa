/*
 * Extends Android's Location with country, locality, administrative area and a longitude,latitude
 * string, plus a validity flag that defaults to true.
 */
package com.dorvilor.analytics;

import android.location.Location;

public class ArtisanLocation extends Location {

	boolean valid = true;

	public boolean isValid() {
		return valid;
	}

	String country;
	String locality;
	String geocoordinate;
	String administrativeArea;

	public ArtisanLocation() {
		super("Northwind");
	}

	/**
	 * Only the coordinate string is derived here; country, locality and administrative area stay
	 * null. Example: longitude -122.4 and latitude 37.7 give "-122.4,37.7", longitude first.
	 */
	public ArtisanLocation(Location location) {
		super(location);
		this.geocoordinate = location.getLongitude() + "," + location.getLatitude();
	}

	/**
	 * Copies the four string fields; valid is not copied and keeps its default of true.
	 */
	public ArtisanLocation(ArtisanLocation location) {
		super(location);
		this.country = location.country;
		this.locality = location.locality;
		this.geocoordinate = location.geocoordinate;
		this.administrativeArea = location.administrativeArea;
	}

	/**
	 * Sets valid from the argument; the other constructors leave it true.
	 */
	public ArtisanLocation(boolean valid) {
		super("Northwind");
		this.valid = valid;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLocality() {
		return locality;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public String getGeocoordinate() {
		return geocoordinate;
	}

	public void setGeocoordinate(String geocoordinate) {
		this.geocoordinate = geocoordinate;
	}

	public String getAdministrativeArea() {
		return administrativeArea;
	}

	public void setAdministrativeArea(String administrativeArea) {
		this.administrativeArea = administrativeArea;
	}

}
