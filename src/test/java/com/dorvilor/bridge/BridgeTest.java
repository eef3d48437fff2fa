/*
 * Exercises the JavaScript bridge, the commerce calls and sharing through the running SDK. start
 * runs before each test: it starts the SDK, launches the example activity and waits for tracking,
 * so every call below is recorded. page builds a WebView, attaches the bridge and returns the
 * object registered as Artisan, whose handleCall methods the tests call directly as page script
 * would. Each test ends with host.upload and reads the received events, mostly through
 * ExampleHost.variable.
 */
package com.dorvilor.bridge;

import static com.dorvilor.example.ExampleHost.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.webkit.WebView;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.WithExampleHost;
import com.dorvilor.hybrid.ArtisanJavascriptBridge;
import com.dorvilor.incodeapi.ArtisanPurchaseWorkflowManager;
import com.dorvilor.incodeapi.ArtisanSocialSharingManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 21, 24 and 25: the WebView bridge, commerce and sharing analytics. */
public class BridgeTest extends WithExampleHost {

	/**
	 * Set in start; tests use its activity as the context for the WebViews they build.
	 */
	private ActivityController<ExampleActivity> activity;

	@Before
	public void start() {
		host.startSdk();
		activity = host.launch(ExampleActivity.class);
		host.awaitTracking();
	}

	/** The object the bridge adds to a WebView, which the page's JavaScript calls as "Artisan" (Robolectric runs no JavaScript). */
	private static ArtisanJavascriptBridge page(Activity activity) {
		WebView webView = new WebView(activity);
		ArtisanJavascriptBridge.addArtisanJavascriptInterfaceToWebView(activity, webView);
		// Attaching the bridge must also have turned JavaScript on for the WebView.
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		return (ArtisanJavascriptBridge) shadowOf(webView).getJavascriptInterface("Artisan");
	}

	@Test
	public void javaScriptCallsPushActionAndPurchaseReachTheServerInOneRun() throws Exception {
		// BLOCK_RUNS is static, so it is cleared to keep block runs from earlier tests out of the
		// assertion below.
		ExampleApplication.BLOCK_RUNS.clear();
		ArtisanJavascriptBridge page = page(activity.get());
		page.handleCall("trackEvent", new String[] {"Opened offer", "{\"source\":\"web\"}", "Offers"});
		page.handleCall("trackPageView", new String[] {"https://shop.example/offer"});
		// Price 10 times quantity 2 gives 20; with shipping 4.5 and tax 1.5 from the checkout call
		// the grand total is 20 + 4.5 + 1.5 = 26.0, as asserted below.
		page.handleCallWithDictionaryArguments("addItemToCart", "{\"product-id\":\"sku-1\",\"price\":10,\"quantity\":2,\"description\":\"Tea\"}");
		page.handleCall("cartCheckoutSucceeded", new String[] {"4.5", "1.5"});
		// The push names a power hook block with parameters; opening its notification should run
		// that block once with exactly those parameters.
		host.push("{\"ARTPID\":\"p1\",\"ARTISAN_CAMPAIGN_ID\":\"c1\",\"ARTISAN_CAMPAIGN_VARIATION_ID\":\"v1\",\"ttl\":3600,\"alert\":\"Offer\",\"title\":\"Sale\","
				+ "\"text\":\"Today only\",\"notificationId\":7,\"payload\":{\"powerHookAction\":{\"powerHookBlockId\":\"show_offer\","
				+ "\"powerHookBlockParameters\":{\"discount\":\"20\"}}}}");
		// 7 is the notificationId given in the push JSON above.
		Notification shown = host.notification(7);
		assertEquals("Sale", shadowOf(shown).getContentTitle().toString());
		// Sending the content intent acts as a tap on the notification.
		shown.contentIntent.send();
		host.settle();
		assertEquals(List.of(Map.of("discount", "20")), ExampleApplication.BLOCK_RUNS);
		host.upload("EVENT/Opened offer", "PAGEVIEW/url:https://shop.example/offer", "PRODUCT/Purchased",
				"PUSH_NOTIFICATION/RECEIVED", "PUSH_NOTIFICATION/INAPP_POWER_HOOK");
		for (String event : new String[] {"PAGEVIEW/url:https://shop.example/offer", "PUSH_NOTIFICATION/RECEIVED", "PUSH_NOTIFICATION/INAPP_POWER_HOOK"}) {
			assertNotNull(event, host.event(event));
		}
		assertEquals("web", variable(host.event("EVENT/Opened offer"), "source"));
		JsonNode purchase = host.event("PRODUCT/Purchased");
		assertEquals("sku-1", variable(purchase, "product-id"));
		assertEquals("26.0", variable(purchase, "grand-total"));
	}

	@Test
	public void bridgeAnswersFromTheRunningSdk() {
		// The power hook's value comes from the server's configuration, so the test waits until it
		// has arrived before asking the bridge for it.
		assertTrue(host.await(() -> "Hello from the server".equals(PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK)), 8000));
		ArtisanJavascriptBridge page = page(activity.get());
		assertEquals("2.4.0", page.syncVersions("{\"sdkVersionNumber\":\"1.0\"}"));
		assertEquals("Hello from the server", page.getValueForHookById(new String[] {ExampleApplication.POWER_HOOK}));
		assertTrue(page.isCurrentVariant(new String[] {"green", ExampleApplication.EXPERIMENT}));
		// Price and quantity are given as strings here, unlike the numbers in the other test.
		page.handleCallWithDictionaryArguments("addItemToCart", "{\"product-id\":\"sku-9\",\"price\":\"2.5\",\"quantity\":\"1\"}");
		assertTrue(page.cartIsNotEmpty());
		// emptyCart takes no arguments, hence the empty array.
		page.handleCall("emptyCart", new String[0]);
		assertFalse(page.cartIsNotEmpty());
		page.handleCall("setUserEmail", new String[] {"ann@example.com"});
		page.handleCall("setTargetReachedForExperiment", new String[] {ExampleApplication.EXPERIMENT});
		page.handleCall("trackEvent", new String[] {"Signed up"});
		// Setting the experiment's target records an event whose action names the experiment;
		// host.upload is told to wait for it.
		host.upload("EVENT/Signed up", "EVENT/Target Reached for " + ExampleApplication.EXPERIMENT);
		assertNotNull(host.event("EVENT/Target Reached for " + ExampleApplication.EXPERIMENT));
		// The email set through the bridge must reach the later event as its email variable.
		assertEquals("ann@example.com", variable(host.event("EVENT/Signed up"), "email"));
	}

	@Test
	public void commerceRecordsProductCartAndPurchaseEvents() {
		ArtisanPurchaseWorkflowManager.productViewed("sku-2", 3.5, "Mug", "Kitchen", null, null, null);
		ArtisanPurchaseWorkflowManager.addItemToCart("sku-2", 3.5, "Mug", "Kitchen", null, null, 2, null);
		ArtisanPurchaseWorkflowManager.addItemToCart("sku-3", 1, "Spoon", null, null, null, 1, null);
		ArtisanPurchaseWorkflowManager.removeItemFromCart("sku-3", 1, "Spoon", 1);
		// sku-3 was added and then removed, so only sku-2 is bought: 3.5 × 2 = 7.0, plus shipping
		// 2.0 and tax 0.5, gives 9.5.
		ArtisanPurchaseWorkflowManager.cartCheckoutSucceededWithShippingAndTax(2.0, 0.5);
		// A successful checkout must leave the cart empty.
		assertTrue(ArtisanPurchaseWorkflowManager.cartIsEmpty());
		host.upload("PRODUCT/PRODUCT_VIEWED", "PRODUCT/PRODUCT_ADDED_TO_CART", "PRODUCT/PRODUCT_REMOVED_FROM_CART", "PRODUCT/Purchased");
		assertEquals("Kitchen", variable(host.event("PRODUCT/PRODUCT_VIEWED"), "category"));
		assertNotNull(host.event("PRODUCT/PRODUCT_ADDED_TO_CART"));
		assertEquals("sku-3", variable(host.event("PRODUCT/PRODUCT_REMOVED_FROM_CART"), "product-id"));
		List<JsonNode> purchased = host.events().stream().filter(e -> "Purchased".equals(e.path("action").asText())).toList();
		// Exactly one purchase event is expected, for the one item left in the cart.
		assertEquals(1, purchased.size());
		assertEquals("sku-2", variable(purchased.get(0), "product-id"));
		assertEquals("2", variable(purchased.get(0), "quantity"));
		assertEquals("9.5", variable(purchased.get(0), "grand-total"));
	}

	@Test
	public void sharingRecordsAShareEvent() {
		// The boolean is expected back as the detail variable "true", the service name as
		// category, and each map entry as its own variable.
		ArtisanSocialSharingManager.shareOnServiceType("Twitter", true, Map.of("url", "https://shop.example/offer"));
		host.upload("EVENT/Social Sharing");
		JsonNode share = host.event("EVENT/Social Sharing");
		assertEquals("Twitter", variable(share, "category"));
		assertEquals("true", variable(share, "detail"));
		assertEquals("https://shop.example/offer", variable(share, "url"));
	}
}
