/* Stand-in for the Amazon IAP FulfillmentResult: what the app tells the store about a receipt. */
package com.amazon.device.iap.model;

/**
 * Only FULFILLED here; Amazon's FulfillmentResult also has UNAVAILABLE.
 */
public enum FulfillmentResult { FULFILLED }
