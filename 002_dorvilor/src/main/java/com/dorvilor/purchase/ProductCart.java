/*
 * Lock-guarded list of ProductInfo items from which the cart's currency and total are derived.
 * getProducts hands out a copy, so callers cannot change the cart's own list.
 */
package com.dorvilor.purchase;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * addProduct, removeProduct, getCurrency, getTotal and getProducts hold lock while they touch the list.
 */
public final class ProductCart {
	private List<ProductInfo> products;
	private Object lock;
	
	public ProductCart() {
		lock = new Object();
		products = new ArrayList<ProductInfo>();
	}
	
	public final void removeProduct(ProductInfo product) {
		synchronized (lock) {
			// Removal matches through ProductInfo.equals, so it drops the first item with the same
			// id, price, description and quantity. An absent item leaves the cart unchanged.
			products.remove(product);
		}
	}
	
	public final void addProduct(ProductInfo product) {
		synchronized (lock) {
			products.add(product);
		}
	}
	
	public final boolean isEmpty() {
		if (products.size() == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public final Currency getCurrency() {
		synchronized (lock) {
			Currency currency;
			
			if (products != null && products.size() > 0) {
				// The first item's currency stands for the whole cart, and the other items'
				// currencies are not compared. An empty cart falls back to the default locale's
				// currency.
				ProductInfo prod = products.get(0);
				currency = prod.getCurrency();
			} else {
				currency = Currency.getInstance(Locale.getDefault());
			}
			
			return currency;
		}
	}
	
	public final Number getTotal() {
		float total = 0;
		synchronized (lock) {
			for (ProductInfo product : products) {
				// Sums each item's float total. For example, 2 units at 1.5 plus 1 unit at 3 gives
				// 6.0, and an empty cart gives 0.
				total += product.getTotalPrice().floatValue();
			}
		}

		return total;
	}
	
	public final List<ProductInfo> getProducts() {
		synchronized (lock) {
			return new ArrayList<ProductInfo>(products);
		}
	}
}
