/*
 * Exposes a JavaScript object named "Artisan" inside a WebView, so page scripts can drive the
 * SDK's tracking, profile, experiment, cart, power hook and sharing managers. Calls arrive as a
 * function name plus either a JSON string (handleCallWithDictionaryArguments) or a string array
 * (handleCall). Each branch checks the argument count, parses and validates the strings with the
 * private static helpers, and then forwards typed values to static manager methods or posts an
 * event on the EventBus. Bad input is logged and dropped instead of being thrown back to
 * JavaScript. The only per-instance state is the hosting Activity and the version string written
 * by syncVersions.
 */
package com.dorvilor.hybrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.EventType;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanLocationValue;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.incodeapi.ArtisanPurchaseWorkflowManager;
import com.dorvilor.incodeapi.ArtisanSocialSharingManager;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.utils.DateFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * Instances are only made by addArtisanJavascriptInterfaceToWebView, because the constructor is
 * private, so each registered WebView gets its own bridge bound to one Activity.
 */
public class ArtisanJavascriptBridge {

	/**
	 * Holds the sdkVersionNumber from the last successful syncVersions call. It starts empty and
	 * keeps its old value when the key is missing or holds the text "null".
	 */
	private String sdkVersion = "";
	/**
	 * Used only to build the "<canonical class name>-WebView" label that page view and element
	 * events carry as their location or category.
	 */
	private Activity activity;
	
	private ArtisanJavascriptBridge(Activity _activity)
	{
		activity = _activity;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public static void addArtisanJavascriptInterfaceToWebView(Activity activity, WebView webView)
	{
		webView.addJavascriptInterface(new ArtisanJavascriptBridge(activity), "Artisan");
		webView.getSettings().setJavaScriptEnabled(true);
	}
	
	/*
	JAVASCRIPT BRIDGE METHODS DEFINED
	*/
	
	@JavascriptInterface
	public void handleCallWithDictionaryArguments(String function, String jsonParams)
	{
		// The function name must not be null, since equals is called on it. Each known name parses
		// jsonParams into a map, reads keys such as "product-id", "price" and "currency-code", and
		// calls the matching ArtisanPurchaseWorkflowManager method. Any other name is only logged.
		if (function.equals("productViewed"))
		{
			HashMap<String, Object> objectMap;
				
			try {
				// Malformed JSON stops the whole call here, so nothing is recorded for the
				// product.
				objectMap = JsonConfig.getMapper().readValue(jsonParams, HashMap.class);
			} catch (Exception e ) {
				Log.e("ARTISAN_ERROR", "Hybrid productViewed method failed to parse the given params. Failed to mark product as viewed.");
				return;
			}
			
			// A missing "product-id" key gives null, which is passed on to the manager unchanged.
			String productId = (String)objectMap.get("product-id");
			
			Object priceObject = objectMap.get("price");
			// Price may be a numeric string such as "19.99", parsed to the double 19.99, or a JSON
			// number, kept as whatever Number the mapper produced. A missing price or any other
			// type ends the call. The starting 0.0 is therefore always replaced before use or
			// never reached.
			Number priceValue = 0.0;
			
			if (priceObject != null && priceObject instanceof String) {
				try {
					priceValue = Double.parseDouble((String)priceObject);
					} catch (Exception e) {
						Log.e("ARTISAN_ERROR", "Invalid price value passed to productViewed " + priceObject);
						return;
					}
			} else if (priceObject != null && priceObject instanceof Number) {
				priceValue = (Number)priceObject;
			} else {
				Log.e("ARTISAN_ERROR", "Invalid price value passed to productViewed " + priceObject);
				return;
			}
			
			String description = (String)objectMap.get("description");
			String category = (String)objectMap.get("category");
			String subCategory = (String)objectMap.get("subCategory");
			String subSubCategory = (String)objectMap.get("subSubCategory");
			String currencyCode = (String)objectMap.get("currency-code");
			// productInfo is optional. When absent, an empty map is passed so the manager never
			// sees a missing properties argument from this branch.
			HashMap<String, String> properties = new HashMap<String, String>();
						
			try {
				if (objectMap.get("productInfo") != null)
					properties = (HashMap<String, String>)objectMap.get("productInfo");
			} catch (Exception e) {
				Log.e("ARTISAN_ERROR", "Error parsing product info passed to addItemToCart. Item was not added to cart.");
			}
			
			// The Currency overload is used only when "currency-code" is present and not the text
			// "null". For example, "usd" is upper-cased to "USD" and accepted. An unrecognised
			// code drops the event, while a missing code falls back to the overload without a
			// Currency.
			if (isPresent(currencyCode))
			{
				if (isValidCurrencyCode(currencyCode))
					ArtisanPurchaseWorkflowManager.productViewed(productId, priceValue, Currency.getInstance(currencyCode.toUpperCase(Locale.US)), description, category, subCategory, subSubCategory, properties);
				else
					Log.e("ARTISAN_ERROR", "Error parsing currency passed to productViewed. Product not marked as viewed.");
			}
			else
				ArtisanPurchaseWorkflowManager.productViewed(productId, priceValue, description, category, subCategory, subSubCategory, properties);
		}

		else if (function.equals("addItemToCart"))
		{
			HashMap<String, Object> objectMap;
			
			try {
				objectMap = JsonConfig.getMapper().readValue(jsonParams, HashMap.class);
			} catch (Exception e ) {
				Log.e("ARTISAN_ERROR", "Hybrid addToCartMethod method failed to parse the given params. Failed to mark product as added to cart.");
				return;
			}
			
			String productId = (String)objectMap.get("product-id");
			Object priceObject = objectMap.get("price");
			Number priceValue = 0.0;
			if (priceObject != null && priceObject instanceof String) {
				try {
					priceValue = Double.parseDouble((String)priceObject);
					} catch (Exception e) {
						Log.e("ARTISAN_ERROR", "Invalid price value passed to removeItemFromCart " + priceObject);
						return;
					}
			} else if (priceObject != null && priceObject instanceof Number) {
				priceValue = (Number)priceObject;
			} else {
				Log.e("ARTISAN_ERROR", "Invalid price value passed to addToCartMethod " + priceObject);
				return;
			}
			
			String description = (String)objectMap.get("description");
			String category = (String)objectMap.get("category");
			String subCategory = (String)objectMap.get("subCategory");
			String subSubCategory = (String)objectMap.get("subSubCategory");
			String currencyCode = (String)objectMap.get("currency-code");
			// Quantity accepts a numeric string such as "3" or a JSON integer. A fractional JSON
			// value like 2.5 arrives as a Double, and an integer beyond int range arrives as a
			// Long. Both fail the Integer check and end the call, as does a missing key.
			Integer quantity = 0;
			Object quantityObj = objectMap.get("quantity");
			if (quantityObj != null && quantityObj instanceof String) {
				try {
					quantity =  Integer.parseInt((String)quantityObj);
					} catch (Exception e) {
						Log.e("ARTISAN_ERROR", "Invalid quantity value passed to removeItemFromCart" + quantityObj);
						return;
					}
			} else if (quantityObj != null && quantityObj instanceof Integer) {
				quantity = (Integer)quantityObj;
			} else {
				Log.e("ARTISAN_ERROR", "Invalid price value passed to removeItemFromCart" + quantityObj);
				return;
			}
			
			HashMap<String, String> properties = new HashMap<String, String>();
			
			try {
				if (objectMap.get("productInfo") != null)
					properties = (HashMap<String, String>)objectMap.get("productInfo");
			} catch (Exception e) {
				Log.e("ARTISAN_ERROR", "Error parsing product info passed to addItemToCart. Item was not added to cart.");
			}
			
			// The currency handling matches productViewed: it is validated first, and the call
			// falls back to the overload without a Currency when the code is absent.
			if (isPresent(currencyCode))
			{
				if (isValidCurrencyCode(currencyCode))
					ArtisanPurchaseWorkflowManager.addItemToCart(productId, priceValue, Currency.getInstance(currencyCode.toUpperCase(Locale.US)), description, category, subCategory, subSubCategory, quantity, properties);
				else
					Log.e("ARTISAN_ERROR", "Error parsing curreny passed to addItemToCart. Item was not added to cart.");
			}
			else
				ArtisanPurchaseWorkflowManager.addItemToCart(productId, priceValue, description, category, subCategory, subSubCategory, quantity, properties);
		}
		
		else if (function.equals("removeItemFromCart"))
		{
			HashMap<String, Object> objectMap;
			
			try {
				objectMap = JsonConfig.getMapper().readValue(jsonParams, HashMap.class);
			} catch (Exception e ) {
				Log.e("ARTISAN_ERROR", "Hybrid productViewed method failed to parse the given params. Failed to mark product as viewed.");
				return;
			}
			
			// This branch reads only product-id, price, description and quantity. Category,
			// sub-category, currency and productInfo keys are ignored even if sent.
			String productId = (String)objectMap.get("product-id");
			Object priceObject = objectMap.get("price");
			Number priceValue = 0.0;
			
			if (priceObject != null && priceObject instanceof String) {
			try {
				priceValue = Double.parseDouble((String)priceObject);
				} catch (Exception e) {
					Log.e("ARTISAN_ERROR", "Invalid price value passed to removeItemFromCart " + priceObject);
					return;
				}
			} else if (priceObject != null && priceObject instanceof Number) {
				priceValue = (Number)priceObject;
			} else {
				Log.e("ARTISAN_ERROR", "Invalid price value passed to removeItemFromCart " + priceObject);
				return;
			}
			
			String description = (String)objectMap.get("description");
			
			Integer quantity = 0;
			Object quantityObj = objectMap.get("quantity");
			if (quantityObj != null && quantityObj instanceof String) {
				try {
					quantity =  Integer.parseInt((String)quantityObj);
					} catch (Exception e) {
						Log.e("ARTISAN_ERROR", "Invalid quantity value passed to removeItemFromCart" + quantityObj);
						return;
					}
			} else if (quantityObj != null && quantityObj instanceof Integer) {
				quantity = (Integer)quantityObj;
			} else {
				Log.e("ARTISAN_ERROR", "Invalid quantity value passed to removeItemFromCart" + quantityObj);
				return;
			}

			// The price and quantity rules match addItemToCart, so a price of "5" with quantity
			// "2" reaches the manager as 5.0 and 2.
			ArtisanPurchaseWorkflowManager.removeItemFromCart(productId, priceValue, description, quantity);
		}
		
		else {
			
			Log.e("ARTISAN_ERROR", "JavascriptBridge handleCallWithDictionaryArguments - Unimplemented method:" + function);
			
		}
		
	}
	
	/**
	 * The function name must not be null. Each branch first calls hasMinimumArgs, which also
	 * treats a null array as too short. Arguments beyond those a branch reads are ignored.
	 * Branches that need no arguments, such as clearProfile and emptyCart, accept a null array.
	 */
	@JavascriptInterface
	public void handleCall(String function, String[] arguments)
	{
		if (function.equals("trackEvent")){
			if (hasMinimumArgs(1, arguments)) {
				String event = arguments[0];
				HashMap<String, String> properties =  new HashMap<String, String>();
				// The properties JSON is optional and skipped when absent or the text "null".
				// Unlike shareOnServiceType, bad JSON here abandons the event instead of sending
				// empty properties.
				if (arguments.length > 1 && isPresent(arguments[1]))
				{
					try {
					properties = JsonConfig.getMapper().readValue(arguments[1],HashMap.class);
					} catch (Exception e) {
						Log.e("ARTISAN_ERROR", "Error parameters passed to trackEvent. Failed to track event.");
						return;
					}
				}
				
				String classification1 = null;
				String classification2 = null;
				String classification3 = null;
				
				// Classifications are taken by position, with each one null when absent. For
				// example, ["signup","{}","web"] gives classification1 "web" and leaves the other
				// two null.
				if (arguments.length > 2)
					classification1 = arguments[2];
				
				if (arguments.length > 3)
					classification2 = arguments[3];
				
				if (arguments.length > 4)
					classification3 = arguments[4];
				
				ArtisanTrackingManager.trackEvent(event, properties, classification1, classification2, classification3);
			}
		}
		
		else if (function.equals("trackWebViewElementEvent")){
			if (hasMinimumArgs(2, arguments)) {
				String eventType = arguments[0];
				
				// parseJsonMap returns an empty map on bad JSON, so the url and uniqueIdentifier
				// lookups below then yield null.
				Map<String,String> properties = parseJsonMap(arguments[1]);
				
				AnalyticsEvent event = new AnalyticsEvent(EventType.EVENT);
				
				event.setVariables(new HashSet<AnalyticsVariable>());
				// The url variable is attached even when null, but the event is only posted when a
				// uniqueIdentifier is present. Without one, the built event is dropped.
				AnalyticsVariable urlVariable = new AnalyticsVariable("url", properties.get("url"), VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM);
				event.getVariables().add(urlVariable);
				
				String uniqueIdentifier = properties.get("uniqueIdentifier");
				if (uniqueIdentifier != null)
				{
					String elementType = properties.get("elementType");

					// For an Activity of class a.b.Main, the category becomes "a.b.Main-WebView".
					// The action is the element's identifier, the control is its elementType, and
					// the control event is the first argument.
					event.setCategory(activity.getClass().getCanonicalName() + "-WebView");
					event.setAction(uniqueIdentifier);
					event.setControl(elementType);
					event.setControlEvent(eventType);
					event.setTimestamp(System.currentTimeMillis());
					
					EventBus.post(new ArtisanEventOccured(event, true));
				}
			}
		}

		else if (function.equals("trackPageView")){
			if (hasMinimumArgs(1, arguments)) {
				// The page URL is prefixed, so "/checkout" becomes the description
				// "url:/checkout". The same "-WebView" label is used as the location.
				String pageDescription = "url:" + arguments[0];			
				AnalyticsEvent event = new AnalyticsEvent(pageDescription, EventType.PAGEVIEW);
				event.setTimestamp(System.currentTimeMillis());
				event.setLocation(activity.getClass().getCanonicalName() + "-WebView");
				
				// When ArtisanManager.started is set, the event is posted on the calling thread.
				// Otherwise the identical event is posted from a new thread.
				if (ArtisanManager.started) {
					EventBus.post(new ArtisanEventOccured(event, true));
				} else {
					// Manager not started yet: post the event from a separate thread
					Thread thread = new Thread(new Runnable(){
						ArtisanJavascriptBridge bridge;
						AnalyticsEvent event;

						@Override
						public void run() {
							EventBus.post(new ArtisanEventOccured(event, true));
						}
						
						// Stores the values and returns the same Runnable, so the anonymous
						// instance can be handed straight to the Thread constructor with its event
						// already set.
						Runnable init(ArtisanJavascriptBridge bridge, AnalyticsEvent event) 
						{
							this.bridge = bridge;
							this.event = event;
							return this;
						}

					}.init(this, event));
					thread.start();
				}
			}
		}
		
		else if (function.equals("setTargetReachedForExperiment")){
			if (hasMinimumArgs(1, arguments)) {
				String experimentName = arguments[0];
				// A second argument selects the overload that names a specific target. With one
				// argument, only the experiment is marked.
				if (arguments.length > 1)
				{	
					String targetName = arguments[1];
					ArtisanExperimentManager.setTargetReachedForExperiment(experimentName, targetName);
				}
				else
				{
					ArtisanExperimentManager.setTargetReachedForExperiment(experimentName);
				}
			}
		}
		
		else if (function.equals("setExperimentViewedForExperiment")){
			if (hasMinimumArgs(1, arguments)) {
				String experimentName = arguments[0];
				ArtisanExperimentManager.setExperimentViewedForExperiment(experimentName);
			}
		}
		
		else if (function.equals("setSharedUserId")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setSharedUserId(arguments[0]);
		}
		
		else if (function.equals("setUserAge")){
			if (hasMinimumArgs(1, arguments)) {
				String age = arguments[0];
				// Age must parse as an int. For example, "42" is stored, while "42.5" or a null
				// element is logged and ignored.
				if (isValidInteger(age))
					ArtisanProfileManager.setUserAge(Integer.parseInt(age));
			}
		}
		
		else if (function.equals("setGender")){
			if (hasMinimumArgs(1, arguments)) {
				// Lower-casing with the English locale makes "MALE" and "Male" match. Anything
				// other than male, female or na is only logged.
				String gender = arguments[0].toLowerCase(Locale.ENGLISH);
				
				if (gender.equals("male")) 
				{
					ArtisanProfileManager.setGender(ArtisanProfileManager.Gender.Male);
				}
				else if (gender.equals("female"))
				{
					ArtisanProfileManager.setGender(ArtisanProfileManager.Gender.Female);
				}
				else if (gender.equals("na"))
				{
					ArtisanProfileManager.setGender(ArtisanProfileManager.Gender.NA);
				}
				else
				{
					Log.e("", "Attempted to set gender with an invalid string. String should case-insensitive equal \"Male\", \"Female\", or \"NA\"");
				}
			}
		}
		
		else if (function.equals("setUserPrefix")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserPrefix(arguments[0]);
		}
		
		else if (function.equals("setUserFirstName")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserFirstName(arguments[0]);
		}
		
		else if (function.equals("setUserMiddleName")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserMiddleName(arguments[0]);
		}
		
		else if (function.equals("setUserLastName")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserLastName(arguments[0]);
		}
		
		else if (function.equals("setUserSuffix")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserSuffix(arguments[0]);
		}
		
		else if (function.equals("setUserEmail")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserEmail(arguments[0]);
		}
		
		else if (function.equals("setUserPhoneNumber")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserPhoneNumber(arguments[0]);
		}
		
		else if (function.equals("setUserCompanyName")){
			// The script name setUserCompanyName maps to ArtisanProfileManager.setUserCompany.
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserCompany(arguments[0]);
		}
		
		else if (function.equals("setFirstSeen")){
			if (hasMinimumArgs(1, arguments)) {
				String dateString = arguments[0];
				try {
					// The accepted date text is whatever DateFormatter.parseDate allows. A
					// ParseException leaves the profile unchanged.
					ArtisanProfileManager.setUserFirstSeen(DateFormatter.parseDate(dateString));
				} catch (ParseException e) {
					Log.e("",  "Attempted to set date time value with an invalid string:" + dateString);
				}
			}
		}
		
		else if (function.equals("setSignUpDate")){
			if (hasMinimumArgs(1, arguments)) {
				String dateString = arguments[0];
				try {
					ArtisanProfileManager.setUserSignUpDate(DateFormatter.parseDate(dateString));
				} catch (ParseException e) {
					Log.e("",  "Attempted to set date time value with an invalid string:" + dateString);
				}
			}
		}
		
		else if (function.equals("setUserTwitterName")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserTwitterName(arguments[0]);
		}
		
		else if (function.equals("setUserFacebook")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserFacebook(arguments[0]);
		}
		
		else if (function.equals("setUserUrl")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserUrl(arguments[0]);
		}
		
		else if (function.equals("setOptedOutOfPush")){
			if (hasMinimumArgs(1, arguments)) {
				String success = arguments[0];
				// Only "true" or "false", in any case, pass. Text such as "yes" or "1" is logged
				// and the opt-out flag is not changed.
				if (isValidBoolean(success))
					ArtisanProfileManager.setOptedOutOfPush(parseBoolean(success));
			}
		}
		
		else if (function.equals("setOptedOutOfText")){
			if (hasMinimumArgs(1, arguments)) {
				String success = arguments[0];
				if (isValidBoolean(success))
					ArtisanProfileManager.setOptedOutOfText(parseBoolean(success));
			}
		}
		
		else if (function.equals("setOptedOutOfEmail")){
			if (hasMinimumArgs(1, arguments)) {
				String success = arguments[0];
				if (isValidBoolean(success))
					ArtisanProfileManager.setOptedOutOfEmail(parseBoolean(success));
			}
		}
		
		else if (function.equals("setUserStreetAddress")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserStreetAddress(arguments[0]);
		}
		
		else if (function.equals("setUserStreetAddress2")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserStreetAddress2(arguments[0]);
		}
		
		else if (function.equals("setUserCity")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserCity(arguments[0]);
		}
		
		else if (function.equals("setUserStateProvince")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserStateProvince(arguments[0]);
		}
		
		else if (function.equals("setUserCountry")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserCountry(arguments[0]);
		}
		
		else if (function.equals("setUserPostalCode")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserPostalCode(arguments[0]);
		}
		
		else if (function.equals("setUserReferralSource")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserReferralSource(arguments[0]);
		}
		
		else if (function.equals("setUserAvatarURL")){
			if (hasMinimumArgs(1, arguments))
				ArtisanProfileManager.setUserAvatarURL(arguments[0]);
		}
		
		else if (function.equals("setStringValue")){
			if (hasMinimumArgs(2, arguments)) {
				String value = arguments[1];
				String variableName = arguments[0];
				ArtisanProfileManager.setStringValue(variableName, value);
			}
		}
		
		else if (function.equals("setNumberValue")){
			if (hasMinimumArgs(2, arguments)) {
				String value = arguments[1];
				String variableName = arguments[0];
				Number number;
				try {
					// The US NumberFormat parses from the start of the text and stops at the first
					// character it cannot use. So "1,234.5" gives 1234.5, "12abc" gives the Long
					// 12, and "abc" throws ParseException.
					number = NumberFormat.getInstance(Locale.US).parse(value);
					ArtisanProfileManager.setNumberValue(variableName, number);
				} catch (NumberFormatException e) {
					Log.e("", "Attempted to set number value with an invalid string. String should be parseable as a number");
				} catch (ParseException e) {
					Log.e("", "Error parsing string into number");
				}
			}
		}
		
		else if (function.equals("setDateTimeValue")){
			if (hasMinimumArgs(2, arguments)) {
				String variableName = arguments[0];
				String dateString = arguments[1];
				try {
					ArtisanProfileManager.setDateTimeValue(variableName, DateFormatter.parseDate(dateString));
				} catch (ParseException e) {
					Log.e("",  "Attempted to set date time value with an invalid string:" + dateString);
				}
			}
		}
		
		else if (function.equals("setLocationValue")){
			if (hasMinimumArgs(3, arguments)) {
				String variableName = arguments[0];
				String longitudeString = arguments[1];
				String latitudeString = arguments[2];
				// The order is name, longitude, latitude, matching the ArtisanLocationValue
				// constructor. For example, ["home","-0.12","51.5"] stores longitude -0.12 and
				// latitude 51.5. Either bad number drops the whole value.
				if(isValidDouble(longitudeString) && isValidDouble(latitudeString))
				{
					double longitude = Double.parseDouble(longitudeString);
					double latitude = Double.parseDouble(latitudeString);
					ArtisanProfileManager.setLocationValue(variableName, new ArtisanLocationValue(longitude, latitude));
				}
				else
					Log.e("", "Attempted to set location with invalid string(s):" + longitudeString + "," + latitudeString);
			}
		}
		
		else if (function.equals("clearProfile")){
			ArtisanProfileManager.clearProfile();
		}
		
		else if (function.equals("clearVariableValue")){
			if (hasMinimumArgs(1, arguments)) {
				String variableName = arguments[0];
				ArtisanProfileManager.clearVariableValue(variableName);
			}
		}
		
		else if (function.equals("emptyCart")){
			ArtisanPurchaseWorkflowManager.emptyCart();
		}
		
		else if (function.equals("cartWasAbandoned")){
			ArtisanPurchaseWorkflowManager.cartWasAbandoned();
		}
		
		else if (function.equals("cartCheckoutWasCancelled")){
			ArtisanPurchaseWorkflowManager.cartCheckoutWasCancelled();
		}
		
		else if (function.equals("cartCheckoutFailed")){
			ArtisanPurchaseWorkflowManager.cartCheckoutFailed();
		}
		
		else if (function.equals("cartCheckoutSucceeded")){
			if (hasMinimumArgs(2, arguments)) {
				String shippingString = arguments[0];
				String taxString = arguments[1];
				// Both amounts must parse as doubles. For example, "4.99" and "0.80" are recorded,
				// but a single bad value means no checkout success is recorded at all.
				if (isValidDouble(shippingString) && isValidDouble(taxString)) {
					double shippingPrice = Double.parseDouble(shippingString);
					double taxPrice = Double.parseDouble(taxString);
					ArtisanPurchaseWorkflowManager.cartCheckoutSucceededWithShippingAndTax(shippingPrice, taxPrice);
				}
			}
		}
		
		else if (function.equals("shareOnServiceType")){
			if (hasMinimumArgs(2, arguments)) {
				String serviceName = arguments[0];
				String detailShare = arguments[1];
				boolean detail = false;
				// An invalid detail flag drops the share entirely, before the properties are
				// looked at.
				if (isValidBoolean(detailShare))
				{
					detail = parseBoolean(detailShare);
					
					if (arguments.length > 2 && isPresent(arguments[2]))
					{
						HashMap<String, String> properties = new HashMap<String, String>();
						try {
						// A JSON failure here is only logged. The share still goes through the
						// properties overload with an empty map.
						properties = JsonConfig.getMapper().readValue(arguments[2],HashMap.class);
						} catch (Exception e) {
							Log.e("", "Error parsing string into JSON");
						}
						
						ArtisanSocialSharingManager.shareOnServiceType(serviceName, detail, properties);
					}
					else
						ArtisanSocialSharingManager.shareOnServiceType(serviceName, detail);
				}
			}
		}
		
		else
			Log.e("ARTISAN_ERROR", "JavascriptBridge handleCall - Unimplemented method:" + function);
			
	}
	
	@JavascriptInterface
	public String syncVersions(String jsonParams)
	{
		HashMap<String, Object> objectMap;
		
		try {
			objectMap = JsonConfig.getMapper().readValue(jsonParams, HashMap.class);
		} catch (Exception e ) {
			Log.e("ARTISAN_ERROR", "Hybrid syncVersions method failed to parse the given params. Failed to sync sdk versions.");
			return "";
		}
		
		if (isPresent(objectMap.get("sdkVersionNumber"))) {
			// The cast assumes the page sent the version as a JSON string.
			sdkVersion = (String) objectMap.get("sdkVersionNumber");
		}
		
		return "2.4.0";
	}
	
	@JavascriptInterface
	public boolean cartIsNotEmpty()
	{
		boolean result = false;
		
		// Inverts ArtisanPurchaseWorkflowManager.cartIsEmpty, so a page can test for a non-empty
		// cart with one call.
		if (ArtisanPurchaseWorkflowManager.cartIsEmpty())
			result = false;
		else
			result = true;
		
		return result;
	}

	/**
	 * Validates by attempting the parse and catching its failures. Double.parseDouble throws
	 * NullPointerException for null, which is why that case is caught separately. Text like "1e3"
	 * or "NaN" counts as valid.
	 */
	private static boolean isValidDouble(String value) {
		boolean isDouble = true;
		try {
			Double.parseDouble(value);
		} catch (NumberFormatException e) { 
			isDouble = false;
			Log.e("", "Attempted to set double value with an invalid string. String should be parseable as a double");
		} catch (NullPointerException e) { 
			isDouble = false;
			Log.e("", "Attempted to set double value with null object");
		}

		return isDouble;
	}

	/**
	 * Upper-cases with the US locale before lookup, so "eur" is accepted. Currency.getInstance
	 * throws IllegalArgumentException for codes it does not know, and that failure becomes a false
	 * result.
	 */
	private static boolean isValidCurrencyCode(String value) {
		boolean isCurrency = true;
		try {
			if (isPresent(value))
				Currency.getInstance(value.toUpperCase(Locale.US));
			else
			{
				isCurrency = false;
				Log.e("ARTISAN_ERROR", "Attempted to set currency code with a null object");
			}
		} catch (IllegalArgumentException e) { 
			isCurrency = false;
			Log.e("ARTISAN_ERROR", "Attempted to set currency code with an invalid string. String should follow ISO 4217 standards");
		}
		return isCurrency;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for bad text, so the
	 * single catch covers both cases.
	 */
	private static boolean isValidInteger(String value) {
		boolean isInteger = true;
		try {
			Integer.parseInt(value);
		} catch (NumberFormatException e) { 
			isInteger = false;
			Log.e("", "Attempted to set integer value with an invalid string. String should be parseable as an integer");
		}
		return isInteger;
	}
	
	/**
	 * For example, with minimum 2, the array ["a"] returns false and logs. A null array also
	 * returns false instead of throwing.
	 */
	private static boolean hasMinimumArgs(int minimum, String[] args) {
		boolean hasArgs = true;
		if (args == null || args.length < minimum) {
			hasArgs = false;
			Log.e("ARTISAN_ERROR", "Hybrid method call received invalid arguments.");
		}
		
		return hasArgs;
	}

	/**
	 * Delegates to parseBoolean and turns its exceptions into false. The NullPointerException
	 * comes from calling toLowerCase on a null value.
	 */
	private static boolean isValidBoolean(String value) {
		boolean isBoolean = true;
		try {
			parseBoolean(value);
		} catch (IllegalArgumentException e) { 
			isBoolean = false;
			Log.e("", "Attempted to set success value with an invalid string. String should case insensitive be equal to 'true' or 'false'");
		}catch (NullPointerException e) { 
			isBoolean = false;
			Log.e("", "Attempted to set success value with null object");
		}

		return isBoolean;
	}
	
	/**
	 * Accepts only "true" or "false", ignoring case, and throws IllegalArgumentException for
	 * anything else. Callers in this class run isValidBoolean first, so the throw is not reached
	 * from handleCall.
	 */
	private static boolean parseBoolean(String value) {
		if (value.toLowerCase(Locale.US).equals("true")) {
			return true;
		} else if (value.toLowerCase(Locale.US).equals("false")) {
			return false;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Power Hooks proxy method
	 * @return value of the power hook variable
	 */
	@JavascriptInterface
	public String getValueForHookById(String[] args)
	{
		// Returns null when no hook id is supplied. Otherwise it returns whatever PowerHookManager
		// holds for args[0].
		if(!hasMinimumArgs(1, args))
			return null;	
		return PowerHookManager.getVariableValue(args[0]);
	}
	
	/**
	 * Experiments proxy method
	 * @return true if equals variant value
	 */
	@JavascriptInterface
	public boolean isCurrentVariant(String[] args)
	{
		// Needs the experiment name and the variant name, in that order. Fewer arguments give
		// false instead of an error.
		if(!hasMinimumArgs(2, args))
			return false;
		return ArtisanExperimentManager.isCurrentVariantForExperiment(args[0], args[1]);
	}
	
	private static HashMap<String, String> parseJsonMap(String json)
	{
		// Starts from an empty map, so an absent value, the text "null" or invalid JSON all give
		// back an empty map.
		HashMap<String, String> objectMap = new HashMap<String, String>();

		try {
			if (isPresent(json)){
				objectMap = JsonConfig.getMapper().readValue(json,HashMap.class);
			}
		} catch (Exception e) {
			Log.e("", "Error parsing string into JSON");
		}
		
		return objectMap;
	}
	
	private static boolean isPresent(Object obj)
	{
		// Treats both Java null and the exact string "null" as absent. The check is
		// case-sensitive, so "NULL" counts as present.
		return obj != null && !"null".equals(obj);
	}

}
