/*
 * Abstract base type with no members or behavior of its own.
 */
package games.my.mrgs.billing.internal;

public abstract class BillingBase {
}
