/*
 * Subclasses override transactionId as a property, which may be stored or computed;
 * TransactionStatus has exactly three states.
 */
package games.my.mrgs.billing.internal

/**
 * Base of a store transaction: subclasses supply its id. TransactionStatus is the state a store
 * purchase maps to.
 */
abstract class BaseTransaction {
  abstract val transactionId: String

  enum class TransactionStatus { PURCHASED, PENDING, FAILED }
}
