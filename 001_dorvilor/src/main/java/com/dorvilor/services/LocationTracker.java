/*
 * Finds the device location for the service by listening to the GPS and network providers. It
 * first fills lastLocation from a last known fix or, when there is none or permission is denied,
 * from a GeoIP request. startListening registers for updates and arms a 30 second timer, and each
 * update may replace lastLocation. Either a fix within SUCCESS_ACCURACY_METERS or the timer firing
 * calls reportLocation. reportLocation unregisters the listener and hands lastLocation to a
 * ReverseGeocodeTask on the service executor, so that task gets whatever fix is held at that
 * moment.
 */
package com.dorvilor.services;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dorvilor.analytics.ArtisanLocation;
import com.dorvilor.geo.GeoIpLookup;
import com.dorvilor.geo.ReverseGeocodeTask;
import com.dorvilor.utils.ArtisanDebug;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/*
 * All location tracking is done here. Falls back to a GeoIP lookup when no location is known.
 */
public final class LocationTracker implements LocationListener {
    /**
     * Timer task that ends the wait for a good fix: after 30 seconds it reports whatever
     * lastLocation holds.
     */
    final class LocationTimeoutTask extends TimerTask {
        LocationTracker	tracker;
        public LocationTimeoutTask(LocationTracker locationTracker) {
            this.tracker = locationTracker;
        }

        @Override
        public final void run() {
            // Cancelling the timer from inside its own task is allowed; the current run finishes
            // and the Timer thread then ends instead of waiting for more tasks.
            LocationTracker.this.timer.cancel();
            this.tracker.reportLocation();
        }

    }
    private IArtisanService service;
    private Timer			timer;
    private ArtisanLocation lastLocation;

    public LocationTracker(IArtisanService service) {
        this.service = service;
    }

    public final ArtisanLocation getLastLocation() {
        return lastLocation;
    }

    public final void setLastLocation(ArtisanLocation location) {
        this.lastLocation = location;
    }

    public final void reportLocation() {
        ArtisanDebug.d("stopped listening for location updates");
        ((LocationManager) this.service.getContext().getSystemService("location")).removeUpdates(this);
        // The geocode task gets the reference held now, so later setLastLocation calls do not
        // change what it receives.
        this.service.getExecutorService().submit(new ReverseGeocodeTask(this.lastLocation, this.service));
    }

    public final void startListening() {
        try {
            LocationManager manager;
            Location    location;
            manager = (LocationManager) this.service.getContext().getSystemService("location");
            if (manager.isProviderEnabled("gps")) {
                // Updates come at most every 5 seconds or 10 metres; both providers may be
                // registered at once and feed the same onLocationChanged.
                manager.requestLocationUpdates("gps", 5000L, 10F, this);
            }
            if (manager.isProviderEnabled("network")) {
                manager.requestLocationUpdates("network", 5000L, 10F, this);
            }
            this.timer = new Timer();
            // Armed before the last known fixes are checked, so a report happens within 30 seconds
            // even if no update ever arrives.
            this.timer.schedule(new LocationTimeoutTask(this), 30000L);
            // The GPS last known fix is preferred; the network one is used only when GPS has none.
            location = manager.getLastKnownLocation("gps");
            if (location == null) {
                location = manager.getLastKnownLocation("network");
            }
            if (location != null) {
                this.lastLocation = new ArtisanLocation(location);
            }
            else {
                // With no cached fix at all the GeoIP endpoint is asked, while live updates and
                // the timer keep running.
                requestGeoIpLocation();
            }
        }
        catch (SecurityException e) {
            // On a first call the timer is still null when the exception comes from
            // requestLocationUpdates, before the timer was created.
            if(timer != null) {
                this.timer.cancel();
            }
            this.requestGeoIpLocation();
        }
    }

    /**
     * Keeps the better of this fix and lastLocation, then reports as soon as any fix is within 1
     * km, whether or not it was kept, and stops the timeout so it does not report again.
     */
    public final void onLocationChanged(Location location) {
        boolean isNew;
        if (this.lastLocation == null) {
            isNew = true;
        }
        else {
            long    delta;
            boolean isSignificantlyNewer, isSignificantlyOlder, isNewer, isMoreAccurate, isSignificantlyLessAccurate;
            int accuracyDelta;
            String  provider, lastProvider;
            boolean isLessAccurate;
            // Worked case: an old fix at 50 m accuracy and a new fix 60 s later at 150 m from the
            // same provider give delta 60000, which is not past 120000, and accuracyDelta 100.
            // Only the third branch accepts it. At 300 m accuracyDelta is 250, past 200, and the
            // fix is dropped.
            delta = location.getTime() - lastLocation.getTime();
            isSignificantlyNewer = delta > LOCATION_UPDATE_TIMEOUT_MS;
            isSignificantlyOlder = delta < -LOCATION_UPDATE_TIMEOUT_MS;
            isNewer = delta > 0L;
            // The int cast truncates toward zero, so accuracies under a metre apart, say 50.7 and
            // 50.2, count as equal.
            accuracyDelta = (int) (location.getAccuracy() - this.lastLocation.getAccuracy());
            isLessAccurate = accuracyDelta > 0;
            isMoreAccurate = accuracyDelta < 0;
            isSignificantlyLessAccurate = accuracyDelta > ACCURACY_THRESHOLD_METERS;
            provider = location.getProvider();
            lastProvider = this.lastLocation.getProvider();
            if (isSignificantlyNewer) {
                isNew = true;
            }
            else if (!isSignificantlyOlder) {
                // Providers compare null-safely, and two null providers count as the same.
                boolean same = (provider == null) ? (lastProvider == null) : provider.equals(lastProvider);
                if (isMoreAccurate) {
                    isNew = true;
                }
                else if (isNewer && !isLessAccurate) {
                    isNew = true;
                }
                else if (isNewer && !isSignificantlyLessAccurate && same) {
                    isNew = true;
                }
                else {
                    isNew = false;
                }
            }
            else {
                isNew = false;
            }
        }
        if (isNew) {
            this.lastLocation = new ArtisanLocation(location);
        }
        // Runs for every fix, kept or not, so a rejected but accurate fix still ends tracking and
        // reports the older lastLocation.
        if (location.getAccuracy() <= SUCCESS_ACCURACY_METERS) {
            this.timer.cancel();
            this.reportLocation();
        }
    }

    public final void onProviderDisabled(String provider) {
    }

    public final void onProviderEnabled(String provider) {
    }

    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private void requestGeoIpLocation() {
        String geoIpUrl;
        // The API version segment is fixed at 2, giving <base>/api/2/geoip/location.json.
        geoIpUrl = String.format("%s/api/%s/geoip/location.json", this.service.getConfiguration().getApiBaseUrl(), "2");
        try {
            GeoIpLookup lookup = new GeoIpLookup(this, new URL(geoIpUrl));
            this.service.getExecutorService().submit(lookup);
        }
        catch (MalformedURLException e) {
            // A bad base URL only logs, so lastLocation stays as it was and no other fallback is
            // tried.
            ArtisanDebug.e("bad api url");
        }
    }

    private static final int ACCURACY_THRESHOLD_METERS = 200;
    private static final long LOCATION_UPDATE_TIMEOUT_MS = 120000; // 2 min
    private static final long SUCCESS_ACCURACY_METERS = 1000; // 1 km
}
