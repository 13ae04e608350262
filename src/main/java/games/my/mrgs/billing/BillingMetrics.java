/*
 * Records billing-flow events through MRGSMetrics.addMetric, with one static method per event,
 * each sending one to three metrics. Most methods first send an event-specific code and then a
 * metric whose last argument is an objectId from one of the nested enums. Those ids fall in
 * separate ranges (100 product loading, 200s purchasing, 300s validation, 400 consuming), so every
 * event also yields a metric from its flow's block. The class holds no state and cannot be
 * instantiated, so calls need no order.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

public final class BillingMetrics {
	/**
	 * Every metric in this class is sent with this first argument and BANK_STATE_PURCHASED as the
	 * second.
	 */
	private final static int BANK = -2;
	/**
	 * Only PURCHASING, PURCHASED, PENDING, FAILED and RESTORED appear as third arguments;
	 * BANK_STATE_USER_CANCELED is used only as a fourth argument, in logCanceledEvent.
	 */
	private final static int BANK_STATE_PURCHASING = 0;
	private final static int BANK_STATE_PURCHASED = 1;
	private final static int BANK_STATE_FAILED = 2;
	private final static int BANK_STATE_RESTORED = 3;
	private final static int BANK_STATE_PENDING = 4;
	private final static int BANK_STATE_USER_CANCELED = 12;

	private BillingMetrics() {}

	/**
	 * The only method that sends three metrics: two fixed codes, then the purchasing START id 200.
	 */
	public static void logPurchasingEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, 1, 1);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, 2);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, PurchasingState.START.objectId);
	}

	public static void logPurchasedEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASED, 3);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, PurchasingState.PURCHASED.objectId);
	}

	public static void logPendingEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PENDING, 6);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, PurchasingState.PENDING.objectId);
	}

	public static void logCanceledEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_FAILED, BANK_STATE_USER_CANCELED);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, PurchasingState.CANCELED.objectId);
	}

	public static void logRestoredEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_RESTORED, 5);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, PurchasingState.RESTORED.objectId);
	}

	public static void logFailedEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_FAILED, BANK_STATE_PENDING);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, PurchasingState.FAILED.objectId);
	}

	/**
	 * Refunds, like product-loading and consuming failures, send only the enum-based metric, with
	 * no separate event code before it.
	 */
	public static void logRefundEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, PurchasingState.REFUNDED.objectId);
	}

	public static void logSuccessfulValidationEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, 8);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, ValidationState.VALID.objectId);
	}

	public static void logFailedValidationEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, 9);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, ValidationState.INVALID.objectId);
	}

	/**
	 * Server errors and unreachable servers differ only in the code of the first metric (10 versus
	 * 11); both send ValidationState.FAILED as the second.
	 */
	public static void logServerErrorEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, 10);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, ValidationState.FAILED.objectId);
	}

	public static void logUnreachableServerEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, 11);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, ValidationState.FAILED.objectId);
	}

	public static void logStartValidationEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, 7);
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, ValidationState.START.objectId);
	}

	public static void logProductsLoadingFailedEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, ProductLoadingState.LOADING_FAILED.objectId);
	}

	public static void logConsumingFailedEvent() {
		MRGSMetrics.addMetric(BANK, BANK_STATE_PURCHASED, BANK_STATE_PURCHASING, ConsumingState.FAILED.objectId);
	}

	/**
	 * The objectId is sent, not the ordinal, so reordering the constants leaves the metrics
	 * unchanged, but changing an id changes what is reported.
	 */
	public enum PurchasingState {
		START(200),
		PURCHASED(201),
		PENDING(202),
		CANCELED(203),
		RESTORED(204),
		FAILED(205),
		REFUNDED(206),
		;
		/**
		 * Package-private so the log methods above can read it directly; set once, in the
		 * constructor.
		 */
		final int objectId;

		PurchasingState(int id) {
			objectId = id;
		}
	}

	/**
	 * Validation ids run from 300 to 303; FAILED is shared by the server-error and
	 * unreachable-server events.
	 */
	public enum ValidationState {
		START(300),
		VALID(301),
		INVALID(302),
		FAILED(303),
		;

		final int objectId;

		ValidationState(int id) {
			objectId = id;
		}
	}

	public enum ConsumingState {
		FAILED(400),
		;

		final int objectId;

		ConsumingState(int id) {
			this.objectId = id;
		}
	}

	public enum ProductLoadingState {
		LOADING_FAILED(100),
		;

		final int objectId;

		ProductLoadingState(int id) {
			this.objectId = id;
		}
	}
}
