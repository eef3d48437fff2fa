/*
 * Sends a GET, decodes the response bytes with the charset named in the response headers, and
 * parses them into a JSONObject. Decoding or parsing failures come back as a Volley ParseError
 * result rather than a thrown exception.
 */
package com.dorvilor.network2;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonObjectRequest extends BodyRequest<JSONObject> {

	public JsonObjectRequest(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		// A GET with a null body, so BodyRequest.getBody returns null for this request.
		super(Request.Method.GET, url, null, listener, errorListener);
	}

	@Override
	protected final Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
		try {
			String str = new String(networkResponse.data,
					HttpHeaderParser.parseCharset(networkResponse.headers));
			// Parsing the cache headers lets the queue cache the JSON under Volley's normal rules.
			return Response.success(new JSONObject(str),
					HttpHeaderParser.parseCacheHeaders(networkResponse));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}
}
