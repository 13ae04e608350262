/*
 * Stand-in for the Amazon IAP RequestId: the identity of one request of the stand-in
 * PurchasingService, handed back with its answer (the caller keys its pending purchases by it).
 */
package com.amazon.device.iap.model;

public final class RequestId {
}
