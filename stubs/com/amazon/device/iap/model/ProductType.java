/* Stand-in for the Amazon IAP ProductType: the Store types "CONSUMABLE", "ENTITLED", "SUBSCRIPTION". */
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
