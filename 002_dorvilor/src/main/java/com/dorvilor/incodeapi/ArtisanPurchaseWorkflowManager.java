/*
 * A static facade over one shared ProductCart that turns purchase steps into product analytics
 * events. View, add and remove each build a ProductInfo and post one event; add and remove also
 * change the cart first. A checkout outcome wraps the cart in a PurchaseTransaction and posts an
 * event for every product, with the state as action and three FLOAT variables. Only success then
 * empties the cart, so abandoned, cancelled or failed carts keep their contents.
 */
package com.dorvilor.incodeapi;

import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.ProductAction;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.purchase.ProductCart;
import com.dorvilor.purchase.ProductInfo;
import com.dorvilor.purchase.PurchaseState;
import com.dorvilor.purchase.PurchaseTransaction;

import java.util.Currency;
import java.util.Map;

/**
 * Tracks the purchase workflow of the app's one cart. Viewing, adding and removing a product post
 * its product event with the matching {@link ProductAction}; the outcome of a checkout posts the
 * event of every product in the cart, with the {@link PurchaseState} as action and the
 * transaction's shipping cost, tax amount and grand total. A successful checkout empties the cart.
 */
public final class ArtisanPurchaseWorkflowManager {

	/**
	 * One cart for the whole process, created at class load and never replaced.
	 */
	private static final ProductCart cart = new ProductCart();

	private ArtisanPurchaseWorkflowManager() {
	}

	/**
	 * A null currency means the default locale's currency (see {@link ProductInfo}).
	 */
	public static void productViewed(String productId, Number price, Currency currency, String description,
			String category, String subCategory, String subSubCategory, Map<String, String> productInfo) {
		// A viewed product has quantity 1 and never enters the cart.
		new ProductInfo(productId, price, currency, 1, description, category, subCategory, subSubCategory,
				productInfo).postEvent(ProductAction.PRODUCT_VIEWED.name());
	}

	public static void productViewed(String productId, Number price, String description, String category,
			String subCategory, String subSubCategory, Map<String, String> productInfo) {
		productViewed(productId, price, null, description, category, subCategory, subSubCategory, productInfo);
	}

	public static void addItemToCart(String productId, Number price, Currency currency, String description,
			String category, String subCategory, String subSubCategory, Integer quantity,
			Map<String, String> productInfo) {
		ProductInfo product = new ProductInfo(productId, price, currency, quantity, description, category,
				subCategory, subSubCategory, productInfo);
		// The product is stored in the cart as well as posted, so a later checkout posts it again
		// with the outcome.
		cart.addProduct(product);
		product.postEvent(ProductAction.PRODUCT_ADDED_TO_CART.name());
	}

	public static void addItemToCart(String productId, Number price, String description, String category,
			String subCategory, String subSubCategory, Integer quantity, Map<String, String> productInfo) {
		addItemToCart(productId, price, null, description, category, subCategory, subSubCategory, quantity,
				productInfo);
	}

	/**
	 * Removes the first product in the cart equal to this one (id, price, description, quantity).
	 */
	public static void removeItemFromCart(String productId, Number price, String description, Integer quantity) {
		// The event is posted even when the cart held no equal product.
		ProductInfo product = new ProductInfo(productId, price, quantity, description);
		cart.removeProduct(product);
		product.postEvent(ProductAction.PRODUCT_REMOVED_FROM_CART.name());
	}

	/**
	 * Removes the products one by one and posts no events.
	 */
	public static void emptyCart() {
		for (ProductInfo product : cart.getProducts()) {
			cart.removeProduct(product);
		}
	}

	public static boolean cartIsEmpty() {
		return cart.isEmpty();
	}

	public static void cartWasAbandoned() {
		// Passes no shipping or tax; the variable values then come from whatever
		// PurchaseTransaction reports for null.
		postTransaction(PurchaseState.Abandonded, null, null);
	}

	public static void cartCheckoutWasCancelled() {
		postTransaction(PurchaseState.Cancelled, null, null);
	}

	public static void cartCheckoutFailed() {
		postTransaction(PurchaseState.Failed, null, null);
	}

	public static void cartCheckoutSucceededWithShippingAndTax(double shippingCost, double taxAmount) {
		// The events are posted before the cart is emptied, because postTransaction reads the
		// products through a transaction built on this cart.
		postTransaction(PurchaseState.Purchased, shippingCost, taxAmount);
		emptyCart();
	}

	private static void postTransaction(PurchaseState state, Number shippingCost, Number taxAmount) {
		PurchaseTransaction transaction = new PurchaseTransaction(null, cart, shippingCost, taxAmount, state);
		// The three variables are built once and shared by every product's event: EVENT scope,
		// FLOAT, CUSTOM, last flag true. Example: a shipping cost of 4.5 is sent as the string
		// "4.5".
		AnalyticsVariable shipping = new AnalyticsVariable("shipping-cost", transaction.getShippingCost() + "",
				VariableScope.EVENT, VariableType.FLOAT, VariableSource.CUSTOM, true);
		AnalyticsVariable tax = new AnalyticsVariable("tax-amount", transaction.getTaxAmount() + "",
				VariableScope.EVENT, VariableType.FLOAT, VariableSource.CUSTOM, true);
		AnalyticsVariable total = new AnalyticsVariable("grand-total", transaction.getGrandTotal() + "",
				VariableScope.EVENT, VariableType.FLOAT, VariableSource.CUSTOM, true);
		// An empty cart posts no events at all, so abandoning an empty cart leaves no trace.
		for (ProductInfo product : transaction.getProducts()) {
			// The action is the state's enum name, for example Purchased or Cancelled.
			product.postEvent(transaction.getState().name(), shipping, tax, total);
		}
	}
}
