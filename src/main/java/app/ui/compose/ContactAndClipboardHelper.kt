/*
 * Starts system contact, dialer and clipboard actions from a name, phone or text value. Each
 * method stands alone and takes the caller's Context. The contact methods open either an insert
 * screen or an insert-or-edit screen, prefilled with the name and phone.
 */
package app.ui.compose

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import app.main.StringIds
import app.util.getStringResource

@Suppress("Unused")
object ContactAndClipboardHelper {

    fun insertContact(context: Context, name: String?, phone: String?) {
        val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
            type = ContactsContract.Contacts.CONTENT_TYPE
            // A null name or phone is sent as an empty extra, so that field of the form opens
            // blank.
            putExtra(ContactsContract.Intents.Insert.NAME, name ?: "")
            putExtra(ContactsContract.Intents.Insert.PHONE, phone ?: "")
        }
        context.startActivity(intent)
    }

    fun insertOrEditContact(context: Context, name: String?, phone: String?) {
        val intent = Intent(Intent.ACTION_INSERT_OR_EDIT).apply {
            type = ContactsContract.Contacts.CONTENT_ITEM_TYPE
            putExtra(ContactsContract.Intents.Insert.NAME, name ?: "")
            putExtra(ContactsContract.Intents.Insert.PHONE, phone ?: "")
        }
        context.startActivity(intent)
    }

    fun dialNumber(context: Context, number: String?) {
        // A null number starts nothing; any other value, even an empty one, opens the dialer with
        // tel: followed by it.
        number?.let {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
            context.startActivity(intent)
        }
    }

    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.setPrimaryClip(clip)
        // Shows a short confirmation toast with a localized string once the clip is set.
        Toast.makeText(context, context.getStringResource(StringIds.copiedToClipboard), Toast.LENGTH_SHORT)
            .show()
    }
}
