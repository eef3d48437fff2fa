package com.dorvilor.bridge;

import static com.dorvilor.push.Device.event;
import static com.dorvilor.push.Device.find;
import static com.dorvilor.push.Device.givePush;
import static com.dorvilor.push.Device.uploadedEvents;
import static com.dorvilor.push.Device.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.hybrid.ArtisanJavascriptBridge;
import com.dorvilor.incodeapi.ArtisanPurchaseWorkflowManager;
import com.dorvilor.incodeapi.ArtisanSocialSharingManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.push.Device;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** Jobs 21, 24 and 25: the WebView bridge, commerce and sharing analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BridgeTest {

	private ExampleHost host;
	private ActivityController<ExampleActivity> activity;

	@Before
	public void up() throws Exception {
		host = new ExampleHost();
		host.startSdk();
		activity = host.launch(ExampleActivity.class);
		Device.awaitTracking(host);
	}

	@After
	public void down() {
		host.close();
	}

	/** The object the bridge adds to a WebView, which the page's JavaScript calls as "Artisan" (Robolectric runs no JavaScript). */
	private static ArtisanJavascriptBridge page(Activity activity) {
		WebView webView = new WebView(activity);
		ArtisanJavascriptBridge.addArtisanJavascriptInterfaceToWebView(activity, webView);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		return (ArtisanJavascriptBridge) shadowOf(webView).getJavascriptInterface("Artisan");
	}

	@Test
	public void javaScriptCallsPushActionAndPurchaseReachTheServerInOneRun() throws Exception {
		ExampleApplication.BLOCK_RUNS.clear();
		Device.declareLauncher(host);
		ArtisanJavascriptBridge page = page(activity.get());
		page.handleCall("trackEvent", new String[] {"Opened offer", "{\"source\":\"web\"}", "Offers"});
		page.handleCall("trackPageView", new String[] {"https://shop.example/offer"});
		page.handleCallWithDictionaryArguments("addItemToCart", "{\"product-id\":\"sku-1\",\"price\":10,\"quantity\":2,\"description\":\"Tea\"}");
		page.handleCall("cartCheckoutSucceeded", new String[] {"4.5", "1.5"});
		givePush(host, "{\"ARTPID\":\"p1\",\"ARTISAN_CAMPAIGN_ID\":\"c1\",\"ARTISAN_CAMPAIGN_VARIATION_ID\":\"v1\",\"ttl\":3600,\"alert\":\"Offer\",\"title\":\"Sale\","
				+ "\"text\":\"Today only\",\"notificationId\":7,\"payload\":{\"powerHookAction\":{\"powerHookBlockId\":\"show_offer\","
				+ "\"powerHookBlockParameters\":{\"discount\":\"20\"}}}}");
		NotificationManager nm = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(7);
		assertEquals("Sale", shadowOf(shown).getContentTitle().toString());
		shown.contentIntent.send();
		host.settle();
		assertEquals(List.of(Map.of("discount", "20")), ExampleApplication.BLOCK_RUNS);
		List<JsonNode> events = uploadedEvents(host, "EVENT/Opened offer", "PAGEVIEW/url:https://shop.example/offer",
				"PRODUCT/Purchased", "PUSH_NOTIFICATION/RECEIVED", "PUSH_NOTIFICATION/INAPP_POWER_HOOK");
		assertEquals("web", variable(find(events, "EVENT/Opened offer"), "source", "EVENT"));
		JsonNode purchase = find(events, "PRODUCT/Purchased");
		assertEquals("sku-1", variable(purchase, "product-id", "EVENT"));
		assertEquals("26.0", variable(purchase, "grand-total", "EVENT"));
	}

	@Test
	public void bridgeAnswersFromTheRunningSdk() {
		assertTrue(host.await(() -> "Hello from the server".equals(PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK)), 8000));
		ArtisanJavascriptBridge page = page(activity.get());
		assertEquals("2.4.0", page.syncVersions("{\"sdkVersionNumber\":\"1.0\"}"));
		assertEquals("Hello from the server", page.getValueForHookById(new String[] {ExampleApplication.POWER_HOOK}));
		assertTrue(page.isCurrentVariant(new String[] {"green", ExampleApplication.EXPERIMENT}));
		page.handleCallWithDictionaryArguments("addItemToCart", "{\"product-id\":\"sku-9\",\"price\":\"2.5\",\"quantity\":\"1\"}");
		assertTrue(page.cartIsNotEmpty());
		page.handleCall("emptyCart", new String[0]);
		assertFalse(page.cartIsNotEmpty());
		page.handleCall("setUserEmail", new String[] {"ann@example.com"});
		page.handleCall("setTargetReachedForExperiment", new String[] {ExampleApplication.EXPERIMENT});
		page.handleCall("trackEvent", new String[] {"Signed up"});
		List<JsonNode> events = uploadedEvents(host, "EVENT/Signed up", "EVENT/Target Reached for " + ExampleApplication.EXPERIMENT);
		assertEquals("ann@example.com", variable(find(events, "EVENT/Signed up"), "email", "EVENT"));
	}

	@Test
	public void commerceRecordsProductCartAndPurchaseEvents() {
		ArtisanPurchaseWorkflowManager.productViewed("sku-2", 3.5, "Mug", "Kitchen", null, null, null);
		ArtisanPurchaseWorkflowManager.addItemToCart("sku-2", 3.5, "Mug", "Kitchen", null, null, 2, null);
		ArtisanPurchaseWorkflowManager.addItemToCart("sku-3", 1, "Spoon", null, null, null, 1, null);
		ArtisanPurchaseWorkflowManager.removeItemFromCart("sku-3", 1, "Spoon", 1);
		ArtisanPurchaseWorkflowManager.cartCheckoutSucceededWithShippingAndTax(2.0, 0.5);
		assertTrue(ArtisanPurchaseWorkflowManager.cartIsEmpty());
		List<JsonNode> events = uploadedEvents(host, "PRODUCT/PRODUCT_VIEWED", "PRODUCT/PRODUCT_ADDED_TO_CART",
				"PRODUCT/PRODUCT_REMOVED_FROM_CART", "PRODUCT/Purchased");
		assertEquals("Kitchen", variable(find(events, "PRODUCT/PRODUCT_VIEWED"), "category", "EVENT"));
		assertEquals("sku-3", variable(find(events, "PRODUCT/PRODUCT_REMOVED_FROM_CART"), "product-id", "EVENT"));
		List<JsonNode> purchased = events.stream().filter(event("PRODUCT/Purchased")).toList();
		assertEquals(1, purchased.size());
		assertEquals("sku-2", variable(purchased.get(0), "product-id", "EVENT"));
		assertEquals("2", variable(purchased.get(0), "quantity", "EVENT"));
		assertEquals("9.5", variable(purchased.get(0), "grand-total", "EVENT"));
	}

	@Test
	public void sharingRecordsAShareEvent() {
		ArtisanSocialSharingManager.shareOnServiceType("Twitter", true, Map.of("url", "https://shop.example/offer"));
		JsonNode share = find(uploadedEvents(host, "EVENT/Social Sharing"), "EVENT/Social Sharing");
		assertEquals("Twitter", variable(share, "category", "EVENT"));
		assertEquals("true", variable(share, "detail", "EVENT"));
		assertEquals("https://shop.example/offer", variable(share, "url", "EVENT"));
	}
}
