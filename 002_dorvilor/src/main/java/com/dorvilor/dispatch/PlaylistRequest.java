/*
 * Builds a Volley POST whose body, content type and headers the caller supplies after
 * construction. Its result is not the response body but the value of the X-ARTISAN-PLAYLIST
 * response header. parseNetworkResponse extracts that header along with Volley cache metadata, and
 * deliverResponse hands it to the listener.
 */
package com.dorvilor.dispatch;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;
import java.util.Map;

public final class PlaylistRequest extends Request<String> {
	private byte[] body;
	private String bodyContentType;
	private Map<String, String> headers;
	private final Response.Listener<String> listener;
	private Map<String, String> params;

	public PlaylistRequest(String url, Response.ErrorListener errorListener,
			Response.Listener<String> listener) {
		// A POST. The body and content type stay null until setBody and setBodyContentType
		// are called.
		super(Method.POST, url, errorListener);
		this.listener = listener;
		// Both maps start empty. addHeader fills headers, but params is never filled, so getParams
		// always returns an empty map.
		this.headers = new HashMap<String, String>();
		this.params = new HashMap<String, String>();
	}

	public final void setBodyContentType(String contentType) {
		this.bodyContentType = contentType;
	}

	@Override
	public final String getBodyContentType() {
		return this.bodyContentType;
	}

	public final void setBody(byte[] body) {
		this.body = body;
	}

	@Override
	public final byte[] getBody() throws AuthFailureError {
		return this.body;
	}

	@Override
	protected final Map<String, String> getParams() throws AuthFailureError {
		return this.params;
	}

	public final void addHeader(String name, String value) {
		this.headers.put(name, value);
	}

	@Override
	public final Map<String, String> getHeaders() throws AuthFailureError {
		ArtisanDebug.d("Headers requested. Returning: " + this.headers);
		return this.headers;
	}

	@Override
	protected final void deliverResponse(String response) {
		this.listener.onResponse(response);
	}

	@Override
	protected final Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
		ArtisanDebug.d("ANALYTICS RESPONSE HEADERS: "
				+ networkResponse.headers);
		// If the header is absent, get returns null and the listener receives null as a successful
		// response.
		return Response.success(networkResponse.headers.get("X-ARTISAN-PLAYLIST"),
				HttpHeaderParser.parseCacheHeaders(networkResponse));
	}
}
