/*
 * Adds a string-array resource as the builder's list items and turns an optional Kotlin lambda
 * into the click listener.
 */
package app.util

import android.content.DialogInterface
import androidx.annotation.ArrayRes
import androidx.appcompat.app.AlertDialog

fun AlertDialog.Builder.setItemListener(
    @ArrayRes itemsId: Int,
    listener: ((dialogInterface: DialogInterface?, i: Int) -> Unit)?,
) {
    setItems(itemsId, listener?.let { DialogInterface.OnClickListener(it) })
}
