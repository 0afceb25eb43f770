package data.corruption

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler

/**
 * [CorruptionHandler] that delegates corruption recovery to a provided lambda
 * which produces fresh data.
 */
class ProducingCorruptionHandler(
    private val produceNewData: (CorruptionException) -> Any?
) : CorruptionHandler<Any?> {

    /**
     * Whatever the lambda returns, null included, becomes the replacement data; anything it throws
     * propagates.
     */
    override suspend fun handleCorruption(ex: CorruptionException): Any? {
        return produceNewData(ex)
    }
}
