/*
 * Lets the user edit a house's description, picture and server-defined form fields, then saves
 * them. fieldsState holds the fields, the loading flag and any alert, while the view holds
 * description and picked image. installInsetsListener fills the view from the house and wires its
 * buttons. Fields load on the first onResume and again after a failed load. Saving posts all
 * values, passes the returned house to EventBus listeners and pops the screen.
 */
package houseedit

import android.content.Intent
import androidx.compose.ui.text.input.TextFieldValue
import app.core.AlertDialog
import app.core.EventBus
import app.form.FormField
import app.forms.FormParseRequest
import app.forms.FormViewModel
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.RemoteImagePickerImage
import app.main.StringIds
import alnotix.BelraRexHouse
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen
import app.util.Logger
import app.util.getStringResource

class HouseEditScreen(private val house: BelraRexHouse) : DeferredActionScreen() {
    /**
     * Kept so a reload or onDestroy can cancel the field request in flight; updateRequest does the
     * same for saves.
     */
    private var fieldsRequest: PagedListRequest2<FormField>? = null
    private var updateRequest: FormParseRequest? = null

    override val view: BelraRexEditHouseScreenView by lazy {
        BelraRexEditHouseScreenView(
            context,
            this,
            house,
            fieldsState
        )
    }

    private val fieldsState: FormViewModel by lazy {
        FormViewModel(this)
    }

    override fun createView(): BelraRexEditHouseScreenView =
        view

    private var firstResume = true
    /**
     * Set when a field load fails so the next onResume loads again; onPause drops the retry
     * dialog, so this flag is what brings the load back.
     */
    private var fieldsLoadFailed = false

    override fun installInsetsListener() {
        super.installInsetsListener()

        // Only a picked LocalImagePickerImage is sent on save, so this remote image means the
        // picture is unchanged.
        view.selectedImage = house.imageUrl?.let { RemoteImagePickerImage(it) }
        view.description = TextFieldValue(house.description)
        view.onBackButtonClicked = {
            parentContainer?.pop()
        }
        view.onSaveButtonClicked = {
            if (fieldsState.hasChanges) {
                saveHouse()
            } else {
                parentContainer?.pop()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (firstResume || fieldsLoadFailed) {
            firstResume = false
            loadFields()
        }
    }

    override fun onPause() {
        super.onPause()
        fieldsState.setAlertHandler(null)
    }

    override fun onBackPressed(): Boolean {
        // A visible picker takes the back press first, so back closes it rather than the screen.
        if (fieldsState.isPickerVisible) {
            fieldsState.setPickerVisible(false)
            return true
        }
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        fieldsState.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        fieldsRequest?.cancel()
        updateRequest?.cancel()
        fieldsState.dispose()
    }

    private fun loadFields() {
        fieldsRequest?.cancel()
        fieldsLoadFailed = false
        fieldsState.setLoading(true)

        // In the error dialog, cancel leaves the screen and retry calls loadFields again, which
        // cancels this request first.
        fieldsRequest = PagedListRequest2(
            pageSize = -1,
            path = "houses/" + house.id + "/fields",
            parser = { FormField(it) },
            onSuccess = { _, newItems ->
                fieldsState.setLoading(false)
                fieldsState.setFields(newItems)
            },
            onError = { _, _ ->
                fieldsLoadFailed = true
                fieldsState.setLoading(false)
                fieldsState.setAlertHandler(AlertDialog.retryCancelDialog(
                    onCancelClicked = { parentContainer?.pop() },
                    onRetryClicked = {
                        loadFields()
                    }
                ))
            }
        )
    }

    private fun saveHouse() {
        fieldsState.setLoading(true)

        val params = LinkedHashMap<String, Any?>()
        // Insertion order is kept, and field values are written after description and image, so a
        // field whose id matches one of those keys replaces it.
        params["description"] = view.description.text

        (view.selectedImage as? LocalImagePickerImage)?.file?.let {
            params["image"] = it
        }

        for (field in fieldsState.getFields()) {
            params[field.fieldId] = field.toJsonValue()
        }

        updateRequest?.cancel()
        updateRequest = FormParseRequest(
            "",
            params,
            "houses/" + house.id + "/update",
            { BelraRexHouse(it) },
            onSuccess = { updatedHouse ->
                fieldsState.setLoading(false)
                // Notify everyone listening for house updates
                val events = arrayOf(updatedHouse as BelraRexHouse)
                EventBus.listeners[BelraRexHouse::class]?.forEach {
                    // Each listener registered for BelraRexHouse receives a one-item list holding
                    // the updated house.
                    it(events.toList())
                }
                parentContainer?.pop()
            },
            onFailure = { error ->
                Logger.error("Failed to save house!")
                fieldsState.setLoading(false)
                if (error != null) {
                    // A server message is shown under the error title; without one the user may
                    // retry, which runs saveHouse again on the current values.
                    fieldsState.setAlertHandler(AlertDialog.okDialog(
                        getStringResource(context, StringIds.error_title),
                        error
                    ))
                } else {
                    fieldsState.setAlertHandler(AlertDialog.retryCancelDialog(
                        onRetryClicked = {
                            saveHouse()
                        }
                    ))
                }
            }
        )
    }
}
