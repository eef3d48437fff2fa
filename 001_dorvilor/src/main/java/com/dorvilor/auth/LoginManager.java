/*
 * Sends an email and password to the API's tokens endpoint on a background AsyncTask and, when the
 * JSON reply carries "user" and "token", writes them into the service's ArtisanState with the
 * parsed roles, edit mode on and the dirty flag. login creates a LoginTask whose doInBackground
 * runs performLogin off the main thread, and the task then passes the parsed JSON and raw
 * HttpResponse to the callback on the main thread. State changes are made on the background
 * thread, while the message and analytics managers are told of the login through a Runnable queued
 * to the main looper. resetState returns the state to logged out.
 */
package com.dorvilor.auth;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.dorvilor.json.JsonConfig;
import com.dorvilor.manager.UserRole;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enables an app user to authenticate with an Artisan Admin web account
 * 
 */
public final class LoginManager {

	/*
	 * Public Methods
	 */

	/**
	 * Perform a Login action
	 * 
	 * @param aEmail String
	 * @param aPassword String
	 * @param aActivity ArtisanBoundActivity The ArtisanBoundActivity
	 * @param aCallback LoginCallback Receives the result of the login
	 */
	public final void login(String aEmail, String aPassword, ArtisanBoundActivity aActivity, LoginCallback aCallback) {
		// A fresh task is made per call because an AsyncTask instance can be executed only once,
		// so the callback fires once per login call.
		LoginTask loginTask = new LoginTask(aCallback, aActivity);
		loginTask.execute(aEmail, aPassword);
	}

	/**
	 * Perform a Login action through a service (see {@link AuthUtils}). The login task reaches the
	 * service as the bound activity's, whose type is ArtisanService, the one IArtisanService.
	 */
	public final void login(String aEmail, String aPassword, final IArtisanService aService, LoginCallback aCallback) {
		login(aEmail, aPassword, new ArtisanBoundActivity() {
			@Override
			public ArtisanService getArtisanService() {
				return (ArtisanService) aService;
			}
		}, aCallback);
	}

	public interface LoginCallback {
		public void onLoginResult(JSONObject jsonObject, HttpResponse response);
	}

	final class LoginTask extends AsyncTask<String, Void, JSONObject> {

		private LoginCallback mCallback;
		ArtisanBoundActivity mActivity;
		private HttpResponse mResponse;

		public LoginTask(LoginCallback aCallback, ArtisanBoundActivity aActivity) {
			mActivity = aActivity;
			mCallback = aCallback;
		}

		@Override
		protected JSONObject doInBackground(String... aCredentials) {
			return performLogin(aCredentials);
		}

		private JSONObject performLogin(String... aCredentials) {

			JSONObject jsob = null;

			// The credentials arrive in the order passed to execute: email first, then password.
			String email = aCredentials[0];
			String password = aCredentials[1];

			mActivity.getArtisanService().getConfiguration();

			String endpoint = "/api/2/tokens.json";
			String url = mActivity.getArtisanService().getConfiguration().buildApiUrl(endpoint);

			ArtisanDebug.d("ART", String.format("Hitting url:%s", url));

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);

			DeviceInfo deviceInfo = mActivity.getArtisanService().getSystemInfo();

			String artisanLib = "2.1.2";
			// The header value joins three parts with semicolons, so platform "Android" and OS
			// version "4.4" give "2.1.2;Android;4.4".
			String platformInfo = String.format("%s;%s;%s", artisanLib, deviceInfo.getPlatform(), deviceInfo.getOsVersion());

			post.addHeader("Artisan-SDK-OS-Version", platformInfo);
			post.addHeader("Content-Type", "application/x-www-form-urlencoded");

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("password", password));
			String appId = mActivity.getArtisanService().getConfiguration().getAppId();

			// The app id is sent only when it is non-null and non-empty; the configuration's
			// default of "1" passes this check.
			if (appId != null && appId.length() > 0) {
				params.add(new BasicNameValuePair("app_id", appId));
			}

			try {
				post.setEntity(new UrlEncodedFormEntity(params));
			} catch (UnsupportedEncodingException e2) {

				String message = String.format("Exception in constructing Artisan Login Authentication Request:%s", e2.getLocalizedMessage());
				ArtisanDebug.e("", message);
			}

			try {
				// The response is kept in a field before the body is read, so onPostExecute can
				// still hand it to the callback when parsing later fails.
				final HttpResponse artisanHttpResponse = client.execute(post);
				mResponse = artisanHttpResponse;

				HttpEntity entity = artisanHttpResponse.getEntity();
				if (entity != null) {
					// The body must be a JSON object; otherwise the JSONException is caught below
					// and jsob stays null.
					String responseStr = EntityUtils.toString(artisanHttpResponse.getEntity(), "UTF-8");
					jsob = new JSONObject(responseStr);

					try {

						// getString throws when a key is missing, so a reply without "user" or
						// "token" leaves the state untouched but is still returned.
						final String userMessage = jsob.getString("user");
						final String sessionToken = jsob.getString("token");

						// roles is null when the reply has no usable "roles" array.
						List<UserRole> roles = parseRoles(jsob);

						if (userMessage != null) {
							ArtisanState artisanState = mActivity.getArtisanService().getState();
							// resetState clears these same fields.
							artisanState.setAuthToken(sessionToken);
							artisanState.setUserId(userMessage);
							artisanState.setEditMode(true);
							artisanState.setRoles(roles);

							// if the user is qa, set our dirty flag;
							artisanState.setDirty(artisanState.hasOrgQaRole());

							// The two managers are notified on the main thread, asynchronously to
							// the rest of this method.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									mActivity.getArtisanService().getMessageManager().onUserLogin();
									mActivity.getArtisanService().getAnalyticsManager().onLoginComplete();
								}
							});

						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				ArtisanDebug.d("", String.format("Error logging in:%s", e.toString()));
			} catch (IOException e) {
				e.printStackTrace();
				ArtisanDebug.d("", String.format("Error logging in:%s", e.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
				ArtisanDebug.d("", String.format("Error logging in:%s", e.toString()));
			} finally {
				// The connection manager is shut down on success and on every caught error, since
				// each login builds its own client.
				client.getConnectionManager().shutdown();
			}

			// null when the request, the entity or the JSON parse failed.
			return jsob;
		}

		@Override
		protected void onPostExecute(JSONObject jsob) {
			super.onPostExecute(jsob);

			if (mCallback != null) {
				// jsob may be null, and mResponse is null when execute itself threw.
				mCallback.onLoginResult(jsob, mResponse);
			}

		}
	}


	/**
	 * Converts the "roles" array by writing it back to a string and reading it with JsonConfig's
	 * Jackson mapper; the TypeReference keeps the List<UserRole> element type. Returns null when
	 * the key is missing or the mapping fails.
	 */
	private List<UserRole> parseRoles(JSONObject jsonObject) {

		List<UserRole> roles = null;

		try {
			JSONArray rolesArray = jsonObject.getJSONArray("roles");
			TypeReference<List<UserRole>> roleTypeRef = new TypeReference<List<UserRole>>() {
			};
			roles = JsonConfig.getMapper().readValue(rolesArray.toString(), roleTypeRef);

		} catch (JSONException e) {
			ArtisanDebug.d("There are no roles for this user");
		} catch (IOException e) {
			ArtisanDebug.d("Error processing Json for user roles");
		}
		return roles;
	}


	/**
	 * Returns the state of the app to reflect a "logged out" or "not logged in" status.
	 * 
	 * @param appState
	 */
	public static void resetState(ArtisanState appState) {

		appState.setUserId(null);
		appState.setAuthToken(null);
		appState.setEditMode(false);
		appState.setEditingScreen(false);

		appState.setDirty(false);

		// Roles become an empty list rather than null.
		appState.setRoles(new ArrayList<UserRole>());
	}

}
