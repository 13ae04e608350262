/*
 * Declares a single operation for starting a billing service connection.
 */
package games.my.mrgs.billing.internal;

public interface BillingConnector {
    void startConnection();
}
