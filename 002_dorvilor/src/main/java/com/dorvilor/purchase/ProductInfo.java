/*
 * Product record holding an id, price, currency, quantity, description, up to three category
 * levels and custom key-value info. A null price, currency or custom map is replaced by a default
 * at construction. getTotalPrice feeds ProductCart.getTotal, and equals and hashCode let a cart
 * find and remove matching items. postEvent turns the fields into analytics variables and posts a
 * PRODUCT event on the event bus.
 */
package com.dorvilor.purchase;

import android.util.Log;

import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.EventType;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;

import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Container for product information.
 */
public final class ProductInfo {
	private final String productId;
	private final String description;
	private final Number price;
	private final Currency currency;
	private final Map<String,String> customInfo;
	private int quantity;
	
	private final String category;
	private final String subCategory;
	private final String subSubCategory;
	
	/**
	 * Constructor for ProductInfo
	 * @param productId - The product id (SKU)
	 * @param description - Description of the product
	 * @param price - Price of the product
	 * @param quantity - Quantity of the product
	 */
	public ProductInfo(String productId, Number price, int quantity, String description) {
		// The short form passes null for currency, the categories and custom info, so the full
		// constructor applies the default-locale currency and an empty map.
		this(productId, price, null, quantity, description, null, null, null, null);
	}
	
	/**
	 * 
	 * @param category - Product category such as case, screen cover, etc.
	 * @param subCategory - Product sub category such as case->iphone, laptop's->Brand, etc.
	 * @param subSubCategory - Product sub sub category such as laptop/brand->Dell, laptop/brand->HP, etc.
	 */
	public ProductInfo(String productId, Number price, Currency currency, int quantity, String description, 
			String category, String subCategory, String subSubCategory, Map<String,String> customInfo) {
		this.productId = productId;
		this.quantity = quantity;
		if (price == null) {
			// A null price becomes 0f, so getTotalPrice and postEvent always have a number to work
			// with.
			this.price = 0f;
		} else {
			this.price = price;
		}
		
		if (currency == null) {
			this.currency = Currency.getInstance(Locale.getDefault());
		} else {
			this.currency = currency;
		}
		
		this.description = description;
		this.category = category;
		this.subCategory = subCategory;
		this.subSubCategory = subSubCategory;
		
		if (customInfo == null) {
			this.customInfo = new HashMap<>();
		} else {
			// The caller's map is stored by reference, so entries the caller adds later still
			// appear in postEvent.
			this.customInfo = customInfo;
		}
	}
	
	/**
	 * Helper method for getting the total price of a product based on price per unit and quantity of that product.
	 * @return - Total price of the product
	 */
	public final Number getTotalPrice() {
		// Computed as a float. For example, price 2.5 with quantity 3 gives 7.5.
		return (price.floatValue() * quantity);
	}

	public final Currency getCurrency() {
		return currency;
	}
	
	@Override
	public final boolean equals(Object o) {
		boolean isEqual = false;
		if (o != null && o instanceof ProductInfo) {
			ProductInfo other = (ProductInfo)o;
			// Equality uses only productId, price, description and quantity; currency, the
			// categories and custom info are ignored. Prices are compared with Number.equals, so
			// Integer 2 and Float 2.0 are not equal.
			isEqual  = (productId == null ? other.productId == null : productId.equals(other.productId))
					&& (price == null ? other.price == null : price.equals(other.price))
					&& (description == null ? other.description == null : description.equals(other.description))
					&& (quantity == other.quantity);
		}
		
		return isEqual;
	}
	
	@Override
	public final int hashCode() {
		int result = 53;
		// Mixes the same four fields that equals compares, so equal products get equal hash codes.
		result = 37 * result + (productId == null ? 0 : productId.hashCode());
		result = 37 * result + (price == null ? 0 : price.hashCode());
		result = 37 * result + (description == null ? 0 : description.hashCode());
		result = 37 * result + quantity;
		
		return result;
	}

	public final void postEvent(String action, AnalyticsVariable... analyticsVariables) {
		// The variables are collected in a HashSet, so the order in which they are added is not
		// kept.
		Set<AnalyticsVariable> allParams = new HashSet<AnalyticsVariable>();
		allParams.add(new AnalyticsVariable("product-id", productId,
				VariableScope.EVENT, VariableType.STRING,
				VariableSource.CUSTOM, true));
		allParams.add(new AnalyticsVariable("description", description, 
				VariableScope.EVENT, VariableType.STRING,
				VariableSource.CUSTOM, true));
		allParams.add(new AnalyticsVariable("price", 
				price + "",VariableScope.EVENT, VariableType.FLOAT,
				VariableSource.CUSTOM, true));
		allParams.add(new AnalyticsVariable("quantity", quantity + "", VariableScope.EVENT, VariableType.FLOAT, VariableSource.CUSTOM, true));
		allParams.add(new AnalyticsVariable("currency-code", currency.getCurrencyCode(), VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true));
		
		// The category levels are nested: subCategory is sent only when a category exists, and
		// subSubCategory only when both higher levels exist.
		if (category != null) {
			allParams.add(new AnalyticsVariable("category", category, VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true));
			
			if (subCategory != null) {
				allParams.add(new AnalyticsVariable("subCategory", subCategory, VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true));
				
				if (subSubCategory != null) {
					allParams.add(new AnalyticsVariable("subSubCategory", subSubCategory, VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true));
				}
			}
			
		}
		
		// A caller can pass an explicit null for the varargs; this guard skips that case as well
		// as an empty array.
		if (analyticsVariables != null && analyticsVariables.length > 0) {
			allParams.addAll(Arrays.asList(analyticsVariables));
		}
		
		// Each custom entry becomes a string variable. A 'category' key only triggers an error log
		// and is still added like any other key.
		for (String key : customInfo.keySet()) {
			if (key.equals("category")) {
				Log.e("ARTISAN_ERROR", ("The productInfo Map passed to one of the ArtisanPurchaseWorkflowManager "
						+ "methods included 'category' as a parameter. Please include your category tag using "
						+ "one of the methods that takes category in as a parameter since including it the "
						+ "product info Map may cause it to be overwritten."));
		    }
		    allParams.add(new AnalyticsVariable(key, customInfo.get(key), VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true));
		}
		
		AnalyticsEvent event = new AnalyticsEvent(EventType.PRODUCT);
		// The event category is set to an empty string, and the label, control and control event
		// to null. The timestamp is taken at the moment of posting.
		event.setCategory("");
		event.setAction(action);
		event.setLabel(null);
		event.setControl(null);
		event.setControlEvent(null);
		event.setTimestamp(System.currentTimeMillis());
		event.setVariables(allParams);

		// Dispatch event to event bus
		EventBus.post(new ArtisanEventOccured(event, true));
	}
}
