/*
 * Gives Volley requests a fixed JSON content type and a UTF-8 body encoded from a string, and
 * passes parsed responses to the listener. Subclasses supply parseNetworkResponse. The older
 * post-body methods return the same values as the current ones.
 */
package com.dorvilor.network2;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

/**
 * Request subclass that carries a JSON body via Request Body
 * 
 * @param <T>
 *            Follows Volley Request generics
 */
public abstract class BodyRequest<T> extends Request<T> {

  /**
   * This evaluates to "application/json; charset=utf-8".
   */
  private static final String CONTENT_TYPE = String.format(
		  "application/json; charset=%s",
	      new Object[] { "utf-8" });
  private final Response.Listener<T> listener;
  private final String requestBody;

  public BodyRequest(int method, String url, String requestBody,
      Response.Listener<T> listener, Response.ErrorListener errorListener) {
    super(method, url, errorListener);
    this.listener = listener;
    this.requestBody = requestBody;
  }

  @Override
  protected final void deliverResponse(T response) {
    this.listener.onResponse(response);
  }

  @Override
  public final String getPostBodyContentType() {
    return CONTENT_TYPE;
  }

  @Override
  public final byte[] getPostBody() {
    return getBody();
  }

  @Override
  public final String getBodyContentType() {
    return CONTENT_TYPE;
  }

  @Override
  public final byte[] getBody() {
    try {
      // A null request body yields a null byte array instead of an empty one.
      return this.requestBody == null ? null : this.requestBody
          .getBytes("utf-8");
    } catch (UnsupportedEncodingException uee) {
      // UTF-8 is a charset every Java runtime must support, so this branch only logs and then
      // falls through to return null.
      VolleyLog.e(
          "Unsupported Encoding while trying to get the bytes of %s using %s",
          new Object[] { this.requestBody, "utf-8" });
    }
    return null;
  }
}
