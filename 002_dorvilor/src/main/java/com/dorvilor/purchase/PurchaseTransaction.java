package com.dorvilor.purchase;

import java.util.Currency;
import java.util.List;

/**
 * Container class for information describing a transaction.
 */
public final class PurchaseTransaction {
	private final String id;
	private final ProductCart cart;
	private final Number shippingCost;
	private final Number taxAmount;
	private final PurchaseState state;
	private final Currency currency;
	
	/**
	 * Constructor for PurchaseTransaction
	 * @param transactionId - The purchase transaction id (Order Number)
	 * @param cart - The ProductCart containing the details about the products purchased.
	 * @param shippingCost - The amount that was paid towards the shipping cost of the products.
	 * @param taxAmount - The amount that was paid towards taxes for the products.
	 * @param purchaseState - The PurchaseState describing the result of the transaction.
	 */
	 public PurchaseTransaction(String transactionId, ProductCart cart, 
			 	Number shippingCost, Number taxAmount, PurchaseState purchaseState) {
		// cart must not be null, because getCurrency is called on it below.
		this.id = transactionId;
		this.cart = cart;
		
		// A null shipping cost or tax amount is stored as Integer 0, so getGrandTotal never meets
		// null.
		if (shippingCost == null) {
			this.shippingCost = 0;
		} else {
			this.shippingCost = shippingCost;
		}
		
		if (taxAmount == null) {
			this.taxAmount = 0;
		} else {
			this.taxAmount = taxAmount;
		}
		
		// The currency is fixed here. Products added to or removed from the cart later do not
		// change it, but they do change getGrandTotal.
		this.currency = cart.getCurrency();
		this.state = purchaseState;
	}
	
	/**
	 * Get the id of the current PurchaseTransaction
	 * @return String - Id of the purchase
	 */
	public final String getId() {
		return id;
	}

	/**
	 * Get the cart representing the products being purchased
	 * @return ProductCart - Container holding ProductInfo's
	 */
	public final ProductCart getCart() {
		return cart;
	}

	/**
	 * Get the shipping amount charged for this transaction
	 * @return Number - The cost of shipping the products
	 */
	public final Number getShippingCost() {
		return shippingCost;
	}

	/**
	 * Get the tax amount charged for this transaction
	 * @return Number - The cost of tax
	 */
	public final Number getTaxAmount() {
		return taxAmount;
	}
	
	public final Currency getCurrency() {
		return currency;
	}

	/**
	 * Get the finish state of the purchase
	 * @return Enum - Finish state of the purchase
	 */
	public final PurchaseState getState() {
		return state;
	}
	
	/**
	 * Get the grand total of the products, shipping and tax
	 * @return Number - The grand total
	 */
	public final Number getGrandTotal() {
		// The cart total is recomputed on each call, in float. For example, a cart of 20, shipping
		// of 5 and tax of 1.5 give 26.5.
		return cart.getTotal().floatValue() + shippingCost.floatValue() + taxAmount.floatValue();
	}

	public final List<ProductInfo> getProducts() {
		return cart.getProducts();
	}
}
