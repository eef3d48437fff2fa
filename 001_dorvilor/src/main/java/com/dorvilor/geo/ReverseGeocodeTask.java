/*
 * Fills in the country code, administrative area and locality for an ArtisanLocation using the
 * Android Geocoder, then makes the result the tracker's last location. reverseGeocode does the
 * lookup with the service's context and the default locale. run swallows any exception, so a
 * failed lookup leaves the previous last location in place.
 */
package com.dorvilor.geo;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.dorvilor.analytics.ArtisanLocation;
import com.dorvilor.errors.StorageException;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Gets a lat/lon, returns country, administrative area and locality.
 * 
 */
public final class ReverseGeocodeTask implements Runnable {

	ArtisanLocation location = null;
	IArtisanService service = null;

	public ReverseGeocodeTask(ArtisanLocation location, IArtisanService service) {
		this.location = location;
		this.service = service;
	}

	/**
	 * ArtisanLocation is passed here as a Location, so this accepts the task's own location.
	 * Geocoder I/O failures surface as StorageException.
	 */
	private ArtisanLocation reverseGeocode(Location location) {
		ArtisanLocation reverseLocation = new ArtisanLocation(location);
		Geocoder geocoder = new Geocoder(this.service.getContext(), Locale
				.getDefault());
		try {
			// At most one address is requested. A null or empty list leaves the place fields unset
			// but keeps the coordinates.
			List<Address> addressList = geocoder.getFromLocation(location
					.getLatitude(), location.getLongitude(), 1);
			if (addressList != null && addressList.size() > 0) {
				Address address = addressList.get(0);
				reverseLocation.setAdministrativeArea(address.getAdminArea());
				reverseLocation.setLocality(address.getLocality());
				reverseLocation.setCountry(address.getCountryCode());
			}
		} catch (IOException e) {
			throw new StorageException("problem reverse geocoding", e);
		}
		return reverseLocation;
	}

	@Override
	public final void run() {
		try {
			// The tracker stores the geocoded copy, not the original location object.
			this.service.getAnalyticsManager().getLocationTracker().setLastLocation(this.reverseGeocode(this.location));

		} catch (Exception e) {
			ArtisanDebug.e("problem reverse geocoding location");
		}

	}
}
