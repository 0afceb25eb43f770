/*
 * Lets the user edit the start and end year of one item and reports the result through
 * onCompletion: the edited item after Save, or null after a confirmed removal. The view is created
 * lazily, and installInsetsListener fills its year fields when editing and assigns all of its
 * callbacks. Back, Save and confirmed removal each close the screen by popping the parent
 * container.
 */
package app.groupedit

import ixvario.screen.IxvarioItem
import androidx.compose.ui.text.input.TextFieldValue
import app.core.AlertDialog
import app.main.StringIds
import app.ui.compose.ZMButtonDefaults
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen

class PersonalGroupEditDetailScreen(
    private val ixvarioItem: IxvarioItem,
    private val isEditing: Boolean,
    private val onCompletion: (item: IxvarioItem?) -> Unit
) : DeferredActionScreen(){

    /**
     * createView returns this same lazy instance, so the callbacks assigned in
     * installInsetsListener belong to the view that is shown.
     */
    override val view by lazy { PersonalGroupEditDetailScreenView(context, this, ixvarioItem, isEditing) }

    override fun installInsetsListener() {
        super.installInsetsListener()

        if (isEditing) {

            // Only positive years are shown, so a stored 0 or the -1 written for a blank field
            // leaves the input empty.
            if (ixvarioItem.startYear > 0)
                view.startYearTextValue = TextFieldValue(ixvarioItem.startYear.toString())

            if (ixvarioItem.endYear > 0)
                view.endYearTextValue = TextFieldValue(ixvarioItem.endYear.toString())
        }

        view.onBackButtonClicked = {
            parentContainer?.pop()
        }

        // The item is changed in place before it is passed on. Blank or non-numeric text becomes
        // -1: "1990" is stored as 1990, while "" or "19x0" is stored as -1.
        view.onSaveClicked = {

            ixvarioItem.startYear = view.startYearTextValue.text.toIntOrNull() ?: -1
            ixvarioItem.endYear = view.endYearTextValue.text.toIntOrNull() ?: -1

            onCompletion(ixvarioItem)
            parentContainer?.pop()
        }

        view.removeLinkClicked = {

            val confirmDialog = AlertDialog()

            confirmDialog.setTitle(getStringResource(context, StringIds.removeLinkTitle))
            confirmDialog.setText(getStringResource(context, StringIds.removeLinkMessage))

            confirmDialog.setConfirmButton(getStringResource(context, StringIds.removeLink)) {
                // A null result tells the caller to drop the link instead of updating the item.
                onCompletion(null)
                parentContainer?.pop()
            }

            confirmDialog.buttonColors = {
                ZMButtonDefaults.destructiveButtonColors()
            }

            confirmDialog.setCancelButton(getStringResource(context, StringIds.cancel))

            view.alertHandler = confirmDialog
        }
    }

    override fun onPause() {
        super.onPause()
        // Dropping the dialog on pause keeps a stale confirmation from showing when the screen
        // comes back.
        view.alertHandler = null
    }

    override fun createView(): PersonalGroupEditDetailScreenView {
        return view
    }
}
