/*
 * Fetches a location from an HTTP geo-IP service when run as a Runnable and hands it to a
 * LocationTracker. run builds a GET for the configured URL with basic credentials scoped to that
 * URL's host and port. It reads the body only on status 200, parses it with parseGeoIpResponse,
 * and stores the result only when it reports itself valid. readStream turns the response stream
 * into text. Failures are logged and never thrown, so the tracker keeps whatever location it had
 * before.
 */
package com.dorvilor.geo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import com.dorvilor.analytics.ArtisanLocation;
import com.dorvilor.services.LocationTracker;
import com.dorvilor.utils.ArtisanDebug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes an http request to an IP lookup service.
 * 
 */
public final class GeoIpLookup implements Runnable {
	private LocationTracker locationTracker;
	private URL url;
	private final String username = "geoip";
	private final String apiKey = "YOUR_GEOIP_API_KEY";
	/**
	 * The client belongs to this instance, and run shuts its connection manager down at the end,
	 * so one instance serves a single request.
	 */
	private HttpClient httpClient = new DefaultHttpClient();

	public GeoIpLookup(LocationTracker locationTracker, URL url) {
		this.locationTracker = locationTracker;
		this.url = url;
	}

	@Override
	public final void run() {
		HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url
				.getProtocol());
		// url.getPort() is -1 when the URL names no port; an AuthScope port of -1 matches any
		// port, and HttpHost then falls back to the scheme's default port.
		AuthScope targetHostAuth = new AuthScope(url.getHost(), url.getPort());
		UsernamePasswordCredentials targetHostCreds = new UsernamePasswordCredentials(
				username, apiKey);
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(targetHostAuth, targetHostCreds);

		HttpContext targetContext = new BasicHttpContext();
		// HttpClient reads its credentials provider from the context under this attribute name, so
		// the credentials apply only to requests executed with this context.
		targetContext.setAttribute("http.auth.credentials-provider",
				credentialsProvider);
		HttpGet httpget = new HttpGet(url.toString());

		HttpResponse httpResponse;
		HttpEntity entity;
		String body = null;
		try {
			httpResponse = httpClient.execute(targetHost, httpget, targetContext);
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream in = entity.getContent();
					body = readStream(in);
					ArtisanLocation loc = parseGeoIpResponse(body);
					// A JSON failure during parsing yields a location built with false, and this
					// check keeps such a location out of the tracker.
					if (loc.isValid()) {
						locationTracker.setLastLocation(loc);
					}
				}
			} else {
				ArtisanDebug.e("problem getting geocoding: "
						+ statusLine.getStatusCode());
			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so its catch must stay ahead of the
			// IOException one or it would never be reached.
			ArtisanDebug.d("ClientProtocolException getting geoip");
		} catch (IOException e) {
			ArtisanDebug.d("IOException getting geoip");
		} finally {
			// This runs on success and on every failure path, releasing the connections the client
			// holds.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Expects content.city to contain latitude, longitude, country_code2, region_name and
	 * city_name. A missing key or malformed JSON raises JSONException, and the method then returns
	 * a location built with false instead.
	 */
	private static ArtisanLocation parseGeoIpResponse(String json) {
		try {
			ArtisanLocation loc = new ArtisanLocation();
			JSONObject jObject = new JSONObject(json);
			JSONObject content = jObject.getJSONObject("content");
			JSONObject city = content.getJSONObject("city");
			loc.setLatitude(city.getDouble("latitude"));
			loc.setLongitude(city.getDouble("longitude"));
			loc.setAccuracy(40000);
			loc.setCountry(city.getString("country_code2"));
			loc.setAdministrativeArea(city.getString("region_name"));
			loc.setLocality(city.getString("city_name"));
			// Longitude comes first: latitude 51.5 and longitude -0.1 give "-0.1,51.5".
			loc.setGeocoordinate(loc.getLongitude() + "," + loc.getLatitude());
			Calendar c = Calendar.getInstance();
			// Adding the zone and daylight offsets shifts epoch time to local wall-clock time; at
			// UTC+1 during daylight saving, 3600000 + 3600000 = 7200000 ms are added.
			int tzOffsets = c.get(Calendar.DST_OFFSET)
					+ c.get(Calendar.ZONE_OFFSET);
			loc.setTime(c.getTimeInMillis() + tzOffsets);
			return loc;
		} catch (JSONException e) {
			return new ArtisanLocation(false);
		}
	}

	/**
	 * Decodes with the platform default charset and appends "\n" after each line, so non-empty
	 * output ends with a newline. An IOException mid-read returns what was read so far. The stream
	 * is closed here in every case, so the caller must not reuse it.
	 */
	private static String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
