package games.my.mrgs.billing.internal

import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the stored payloads into a new concurrent map, so edits to it leave the map from
 * readPayloads untouched.
 */
internal class PayloadsInitializer(private val storage: PayloadStorageV2) : () -> ConcurrentHashMap<String, String> {

    override fun invoke(): ConcurrentHashMap<String, String> {
        val payloads = with(storage) { readPayloads() }
        return ConcurrentHashMap(payloads)
    }
}
