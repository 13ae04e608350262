/*
 * Immutable holder of the Samsung store's operation mode. The mode is fixed when the object is
 * built and read back through the getter; toString shows it for logs.
 */
package games.my.mrgs.billing;

/**
 * Start parameters of the Samsung billing: which Samsung store environment purchases go to.
 */
public final class MRGSSamsungBillingParams {
	public enum OperationMode {
		PRODUCTION,
		TEST,
		TEST_FAILURE
	}

	private final OperationMode operationMode;

	public MRGSSamsungBillingParams(OperationMode operationMode) {
		// Stored as given: nothing here checks it for null.
		this.operationMode = operationMode;
	}

	public OperationMode getOperationMode() {
		return operationMode;
	}

	@Override
	public String toString() {
		return "MRGSSamsungBillingParams(operationMode=" + operationMode + ")";
	}
}
