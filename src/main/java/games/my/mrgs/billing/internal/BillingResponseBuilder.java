/*
 * Callers assign both public fields directly; there are no setters and no checks.
 */
package games.my.mrgs.billing.internal;

/**
 * Mutable pair of code and message. The code defaults to 0 and the message to an empty string.
 */
public final class BillingResponseBuilder {
  public int code;
  public String message = "";
}
