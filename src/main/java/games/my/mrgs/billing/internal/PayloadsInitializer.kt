/*
 * Builds the payload map when invoked, copying the records read from payload storage into a
 * ConcurrentHashMap keyed by string.
 */
package games.my.mrgs.billing.internal

import java.util.concurrent.ConcurrentHashMap

internal class PayloadsInitializer(private val storage: PayloadStorageV2) : () -> ConcurrentHashMap<String, PayloadRecord> {

    override fun invoke(): ConcurrentHashMap<String, PayloadRecord> {
        val payloads = PayloadStorageV2.readPayloads()
        return ConcurrentHashMap(payloads)
    }
}
