package games.my.mrgs.billing.internal;

/**
 * Subclasses serialize themselves to a JSON string through toJson.
 */
public abstract class BaseTransaction {
  public abstract String toJson();
}
