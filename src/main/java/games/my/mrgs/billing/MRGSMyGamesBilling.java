/*
 * Provides a lazily created, process-wide MyGamesBillingImpl, separate from the wrapper returned
 * by MRGSBilling.getInstance; double-checked locking on a volatile field makes concurrent first
 * calls create only one instance.
 */
package games.my.mrgs.billing;

public abstract class MRGSMyGamesBilling extends MRGSBilling {
	public static final String BILLING_MY_GAMES = "my-games";
	private static volatile MyGamesBillingImpl instance;

	public static MRGSMyGamesBilling getInstance() {
		MyGamesBillingImpl currentInstance = instance;
		if (currentInstance == null) {
			synchronized (MRGSMyGamesBilling.class) {
				currentInstance = instance;
				if (currentInstance == null) {
					instance = currentInstance = new MyGamesBillingImpl();
				}
			}
		}

		return currentInstance;
	}
}
