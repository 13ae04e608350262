/*
 * A mutable transaction built from a Play Purchase or an Amazon PurchaseResponse through its two
 * factories, or field by field through its setters. The store data is kept as given. Usd and
 * sandbox stay at their defaults until setters copy in the server's validation.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.Purchase;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;

import java.util.Date;

/**
 * A transaction that the backends fill from the store's purchase and from the server's answer.
 * Until a validation is merged in, usd is 0 and sandbox is false.
 */
public final class BankTransaction extends MRGSBankTransaction {
	private String transactionId;
	private String rawPurchaseResult;
	private String signature;
	private long originalPurchaseTime;
	/**
	 * This defaults to 1, so the Amazon form and setter-built transactions report one unit unless
	 * told otherwise.
	 */
	private int quantity = 1;
	private double usd;
	private boolean sandbox;

	public BankTransaction() {
	}

	/**
	 * A Play purchase. Its id is the order id, or the purchase token when there is no order id.
	 */
	public static BankTransaction fromPurchase(Purchase purchase) {
		BankTransaction transaction = new BankTransaction();
		String orderId = purchase.getOrderId();
		// An order id that is null or empty falls back to the purchase token, so the transaction
		// still gets an id.
		transaction.transactionId = (orderId == null || orderId.isEmpty()) ? purchase.getPurchaseToken() : orderId;
		// The original JSON and signature are kept as the store gave them, unchanged.
		transaction.rawPurchaseResult = purchase.getOriginalJson();
		transaction.signature = purchase.getSignature();
		// Play gives the purchase time in milliseconds since the epoch.
		transaction.originalPurchaseTime = purchase.getPurchaseTime();
		transaction.quantity = purchase.getQuantity();
		return transaction;
	}

	/**
	 * An Amazon purchase: the receipt id, the receipt's JSON and its purchase date (0 without one).
	 */
	public static BankTransaction fromPurchase(PurchaseResponse purchaseResponse) {
		// The response must carry a receipt; the lines below read from it without a check.
		Receipt receipt = purchaseResponse.getReceipt();
		BankTransaction transaction = new BankTransaction();
		transaction.transactionId = receipt.getReceiptId();
		// The receipt's JSONObject is kept as text; the signature stays null on this path.
		transaction.rawPurchaseResult = receipt.toJSON().toString();
		Date purchaseDate = receipt.getPurchaseDate();
		// Date.getTime() is also in milliseconds, so both factories store the same unit; a missing
		// date gives 0.
		transaction.originalPurchaseTime = purchaseDate != null ? purchaseDate.getTime() : 0L;
		return transaction;
	}

	@Override
	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@Override
	public String getRawPurchaseResult() {
		return rawPurchaseResult;
	}

	public void setRawPurchaseResult(String rawPurchaseResult) {
		this.rawPurchaseResult = rawPurchaseResult;
	}

	@Override
	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	@Override
	public long getOriginalPurchaseTime() {
		return originalPurchaseTime;
	}

	public void setOriginalPurchaseTime(long originalPurchaseTime) {
		this.originalPurchaseTime = originalPurchaseTime;
	}

	@Override
	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	@Override
	public double getUsd() {
		return usd;
	}

	/**
	 * This carries the amount from the server's validation of the receipt; it stays 0 until set.
	 */
	public void setUsd(double usd) {
		this.usd = usd;
	}

	@Override
	public boolean isSandbox() {
		return sandbox;
	}

	public void setSandbox(boolean sandbox) {
		this.sandbox = sandbox;
	}
}
