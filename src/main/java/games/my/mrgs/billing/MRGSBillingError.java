/*
 * Static factories for billing errors. Every one ends in MRGSBillingError(int, String), which
 * builds a new MRGSError, so the per-store names only label where an error came from. The named
 * shortcuts fix the code and prefix the text.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * Builds the errors that the billing reports. Codes used across the backends: 0 cancelled or
 * unknown, 1 failed, 2 unknown user, 3 invalid product or request, 4 server unreachable,
 * 5 validation failed; a store's own error keeps the store's code.
 */
public final class MRGSBillingError {

	private MRGSBillingError() {
	}

	/**
	 * Each call builds a new MRGSError; nothing is cached or shared.
	 */
	public static MRGSError MRGSBillingError(int code, String text) {
		return new MRGSError(code, text);
	}

	/**
	 * The store's code and text pass through unchanged.
	 */
	public static MRGSError GoogleBillingError(int code, String text) {
		return MRGSBillingError(code, text);
	}

	/**
	 * Short alias for GoogleBillingError, giving the same code and text.
	 */
	public static MRGSError google(int code, String text) {
		return GoogleBillingError(code, text);
	}

	public static MRGSError facebookError(int code, String text) {
		return MRGSBillingError(code, text);
	}

	/**
	 * Short alias for facebookError, giving the same code and text.
	 */
	public static MRGSError facebook(int code, String text) {
		return facebookError(code, text);
	}

	public static MRGSError HuaweiError(int code, String text) {
		return MRGSBillingError(code, text);
	}

	public static MRGSError OneStoreError(int code, String text) {
		return MRGSBillingError(code, text);
	}

	public static MRGSError SamsungError(int code, String text) {
		return MRGSBillingError(code, text);
	}

	public static MRGSError MyGamesBillingError(int code, String text) {
		return MRGSBillingError(code, text);
	}

	public static MRGSError unknownUser() {
		// Code 2 with fixed text; nothing in the message varies.
		return MRGSBillingError(2, "[MRGS] BuyItem: Current user is unknown! Payment is not available!");
	}

	public static MRGSError unknownProduct(String sku) {
		// unknownProduct("gems") gives code 3 and text "Unknown product: gems"; a null sku is
		// written as null.
		return MRGSBillingError(3, "Unknown product: " + sku);
	}

	public static MRGSError unreachableServer(String message) {
		// Code 4; the given message follows the fixed prefix.
		return MRGSBillingError(4, "Server is unreachable: " + message);
	}

	public static MRGSError validationFailed(String message) {
		// Code 5; the given message follows the fixed prefix.
		return MRGSBillingError(5, "Purchase validation failed: " + message);
	}

	public static MRGSError innerError(String message) {
		// Code 1; the message is used exactly as given, with no prefix.
		return MRGSBillingError(1, message);
	}
}
