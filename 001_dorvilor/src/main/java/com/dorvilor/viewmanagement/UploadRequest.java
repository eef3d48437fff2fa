package com.dorvilor.viewmanagement;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import com.dorvilor.errors.StorageException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import static com.dorvilor.utils.ArtisanDebug.error;

/**
 * Class used for uploading screenshots
 */
public final class UploadRequest {

  /**
   * Constructor
   *
   * @param file          the file to be uploaded
   * @param uploadUrl     the url this upload should post to
   */
  private UploadRequest(File file, String uploadUrl) {
    // Each request gets its own DefaultHttpClient.
    super();
    this.file = file;
    this.url = uploadUrl;
    this.httpClient = new DefaultHttpClient();
  }

  //region FACTORY METHODS

  /**
   * Create a put request.  This is kind of like a post request, but with
   * custom headers.
   *
   * @param file      the file to upload with the request
   * @param uploadUrl the url to upload to
   * @return a new upload request in the form of a PUT
   */
  public static UploadRequest createPutRequest(File file, String uploadUrl) {
    UploadRequest request = new UploadRequest(file, uploadUrl);
    // With usePost false, send() issues an HttpPut. "_method" goes into the HTTP client params, not
    // into the body.
    request.usePost = false;
    request.params.put("_method", "PUT");

    request.putHeader("Content-Type", "image/png");
    request.putHeader("Accept", "image/png");
    request.entity = new FileEntity(file);
    return request;
  }

  /**
   * Create a multipart/form-post upload request
   *
   * @param file        the file to upload with the request
   * @param uploadUrl   the url to upload to
   * @param viewsJson   the viewsJson that describe this screen on the phone
   * @param deviceId    the deviceId for this specific device
   * @param screenTitle the name of the current screen
   * @return a new upload request in the form of a multipart form posts
   */
  public static UploadRequest createMultipartRequest(File file, String uploadUrl,
                                                     String viewsJson, String deviceId,
                                                     String screenTitle) {
    UploadRequest request = new UploadRequest(file, uploadUrl);
    MultipartEntity reqEntity = new MultipartEntity();
    try {
      reqEntity.addPart("deviceId", new StringBody(deviceId));
      // The view JSON is wrapped as an object; for example, "[...]" becomes {"views":[...]}.
      request.viewsJson = "{\"views\":" + viewsJson + "}";
      reqEntity.addPart("data", new StringBody(request.viewsJson));
      // This httpclient's StringBody constructor declares UnsupportedEncodingException, hence the
      // wrap into StorageException.
      reqEntity.addPart("screenName", new StringBody(screenTitle));
    } catch (UnsupportedEncodingException e) {
      throw new StorageException("bad encoding for multipart upload", e);
    }
    reqEntity.addPart("File", new FileBody(file, "image/jpg"));
    request.entity = reqEntity;
    return request;
  }

  public static UploadRequest createS3Request(File file, String uploadUrl,
      String key) {
    UploadRequest request = new UploadRequest(file, uploadUrl);
    MultipartEntity reqEntity = new MultipartEntity();
    try {
      reqEntity.addPart("key", new StringBody(key));
      // The fields go in before "file". S3 browser-form POST uploads ignore form fields that come
      // after the file.
      reqEntity.addPart("acl", new StringBody("public-read"));
      reqEntity.addPart("Content-Type", new StringBody("image/jpg"));
    } catch (UnsupportedEncodingException e) {
      throw new StorageException("bad encoding for multipart upload", e);
    }
    reqEntity.addPart("file", new FileBody(file, "image/jpg"));
    request.entity = reqEntity;
    return request;
  }
  //endregion
  //region INSTANCE METHODS

  /**
   * Send the upload request to its url
   *
   * @return true when the server answered with a 2xx status.
   */
  public final boolean send() {
    HttpUriRequest request = null;
    // The cast below holds because POST and PUT are both entity-enclosing requests.
    if (this.usePost) {
      request = new HttpPost(this.url);
    } else {
      request = new HttpPut(this.url);
    }
    applyHeaders(request);
    ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
    return execute(request);
  }

  /**
   * apply all headers and params to the given request
   *
   * @param req the request to add headers and params to
   */
  private void applyHeaders(HttpRequest req) {
    // Headers are added, not replaced, so each key is sent once per entry in the map.
    for (String key : headers.keySet()) {
      req.addHeader(key, headers.get(key));
    }
    for (String key : params.keySet()) {
      req.getParams().setParameter(key, params.get(key));
    }
  }

  /**
   * Make the request to whatever url.
   *
   * @param request the HttpUriRequest to execute
   * @return whether the execution was successful or not
   */

  private boolean execute(HttpUriRequest request) {
    try {
      HttpResponse response = httpClient.execute(request);
      Integer status = response.getStatusLine().getStatusCode();
      // Any 2xx status counts as success, for example 200 or 204. Transport errors return false
      // and are only logged.
      return status.toString().startsWith("2");
    } catch (ClientProtocolException e) {
      error("problem with upload:" + e.getMessage());
      return false;
    } catch (IOException e) {
      error("problem with upload:" + e.getMessage());
      return false;
    }
    finally {
      // The file is deleted after every attempt, so a request cannot be sent twice with its file.
      file.delete();
      // Each request has its own client, so its connections are released here.
      httpClient.getConnectionManager().shutdown();
    }
  }

//endregion
//region FIELD(s)

  private HttpEntity entity = null;

  private boolean usePost = true;

  private final File file;

  private String url = null;

  private HttpClient httpClient;

  private String viewsJson;

  /**
   * map of string->string keys and values to be put into headers
   * for the upload request
   */
  private Map<String, String>
      headers = new HashMap<>();

  /**
   * map of string->string keys and values to be put into params
   * for the upload request
   */
  private Map<String, String>
      params = new HashMap<>();

//endregion

  private void putHeader(String key, String value) {
    headers.put(key, value);

  }

}
