/*
 * Click handler that ignores its argument and returns null.
 */
package app.normezo.event

import kotlin.jvm.internal.Lambda

object NoOpClickHandler : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null // Do nothing
    }
}
