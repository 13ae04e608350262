/*
 * A mutable product whose public fields the backends set directly, or which createWithPurchaseInfo
 * fills from a product-details JSON. Alongside the catalogue data (price, micros, introductory
 * offer, currency, type), the same object carries purchase data such as the token, payload,
 * transaction id and receipt while a purchase of it is processed. Every field is null until
 * something sets it.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product that the backends fill field by field, together with the purchase data that they
 * attach to it while a purchase of it is processed.
 */
public class BillingProduct implements MRGSBillingProduct {
	/**
	 * These fields are public and written directly by the backends; only type also has a setter.
	 */
	public String sku;
	public String title;
	public String description;
	public String price;
	public String originalPrice;
	/**
	 * Micros are kept as text, as the store gives them.
	 */
	public String priceMicros;
	public String originalPriceMicros;
	public String introductoryPrice;
	public String introductoryPeriod;
	public String introductoryPriceCycles;
	public String introductoryPriceMicros;
	public String currency;
	public String type;
	/**
	 * The product-details JSON exactly as received, kept even when parsing fails.
	 */
	public String rawPurchaseInfo;
	public String purchaseToken;
	public String developerPayload;
	public String transactionId;
	public String transactionReceipt;
	public MRGSMap dictionary;

	public BillingProduct() {
	}

	public BillingProduct(String sku) {
		this.sku = sku;
	}

	/**
	 * Builds a product from the JSON of the store's product details (Play keys: productId, type,
	 * title, description, price, price_amount_micros, price_currency_code). A JSON that can't be
	 * read gives a product with only the raw text.
	 */
	public static BillingProduct createWithPurchaseInfo(String purchaseInfo) {
		BillingProduct product = new BillingProduct();
		product.rawPurchaseInfo = purchaseInfo;
		try {
			JSONObject json = new JSONObject(purchaseInfo);
			// optString returns "" for a missing key, so absent fields become "" rather than null.
			// Fields that are never read here, such as originalPrice and the introductory ones,
			// stay null.
			product.sku = json.optString("productId");
			product.type = json.optString("type");
			product.title = json.optString("title");
			product.description = json.optString("description");
			product.price = json.optString("price");
			// Micros are millionths of the currency unit, e.g. "990000" means 0.99.
			product.priceMicros = json.optString("price_amount_micros");
			product.currency = json.optString("price_currency_code");
		} catch (JSONException e) {
			// Only the JSONObject constructor can throw here, so on failure no field but
			// rawPurchaseInfo has been set.
			MRGSLog.error("BillingProduct#createWithPurchaseInfo couldn't read the product details", e);
		}
		return product;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String getSku() {
		return sku;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getPrice() {
		return price;
	}

	@Override
	public String getOriginalPrice() {
		return originalPrice;
	}

	@Override
	public String getPriceMicros() {
		return priceMicros;
	}

	@Override
	public String getOriginalPriceMicros() {
		return originalPriceMicros;
	}

	@Override
	public String getIntroductoryPrice() {
		return introductoryPrice;
	}

	@Override
	public String getIntroductoryPriceMicros() {
		return introductoryPriceMicros;
	}

	@Override
	public String getIntroductoryPriceCycles() {
		return introductoryPriceCycles;
	}

	@Override
	public String getIntroductoryPeriod() {
		return introductoryPeriod;
	}

	@Override
	public String getCurrency() {
		return currency;
	}
}
