/*
 * Declares a builder for list content: callers add either one composable item or a counted run of
 * items rendered with their index, each with an optional key, size provider and content type.
 */
package scope

import androidx.compose.runtime.Composable

interface ItemScope {
    fun addItem(
        key: Any? = null,
        sizeProvider: ((Any?) -> Any?)? = null,
        contentType: Any? = null,
        content: @Composable Any.() -> Unit
    )

    fun addItems(
        count: Int,
        key: ((index: Int) -> Any?)? = null,
        sizeProvider: ((Any?, Int) -> Any?)? = null,
        contentType: (index: Int) -> Any? = { null },
        itemContent: @Composable Any.(index: Int) -> Unit
    )
}
