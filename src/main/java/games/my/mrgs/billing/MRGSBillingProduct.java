/*
 * Read-only view of a store product that every billing backend fills in. Callers get the sku,
 * type, texts, display prices, micros strings, introductory offer fields and currency the same way
 * for any store.
 */
package games.my.mrgs.billing;

/**
 * A product as the store describes it. Prices are display strings; micros are amounts in
 * millionths of the currency unit, as strings.
 */
public interface MRGSBillingProduct {
	String getSku();

	String getType();

	String getTitle();

	String getDescription();

	String getPrice();

	String getOriginalPrice();

	String getPriceMicros();

	String getOriginalPriceMicros();

	String getIntroductoryPrice();

	String getIntroductoryPriceMicros();

	String getIntroductoryPriceCycles();

	String getIntroductoryPeriod();

	String getCurrency();
}
