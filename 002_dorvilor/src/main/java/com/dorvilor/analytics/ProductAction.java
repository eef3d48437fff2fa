package com.dorvilor.analytics;

/**
 * Enumeration of possible product actions.
 */
public enum ProductAction {
	/**
	 * User added a product to a cart.
	 */
	PRODUCT_ADDED_TO_CART,

	/**
	 * User removed a product from a cart.
	 */
	PRODUCT_REMOVED_FROM_CART,
	
	/**
     * View a product.
     */
	PRODUCT_VIEWED
}
