/*
 * Edits one guest house. The view state is pre-filled from the house, the house's form fields are
 * loaded on resume, and a save posts the fixed values plus every field's value to the house's
 * update path. itemsState holds the fields, the loading flag and the current alert, and every
 * request callback reports back through it. Both pending requests are cancelled and itemsState is
 * disposed in onDestroy. A save request is only sent when itemsState reports changes; otherwise
 * the save button just pops the screen.
 */
package app.houses.edit

import android.content.Intent
import app.core.AlertDialog
import app.core.EventBus
import app.events.GuestHouse
import app.form.FormField
import app.forms.FormParseRequest
import app.forms.FormViewModel
import app.imagepicker.LocalImagePickerImage
import app.imagepicker.RemoteImagePickerImage
import app.main.StringIds
import app.util.Logger
import app.util.getStringResource
import nl.fentevex.base.networking.requests.PagedListRequest
import androidx.compose.ui.text.input.TextFieldValue
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.screens.base.DeferredActionScreen

class HouseEditScreen(private val house: GuestHouse) : DeferredActionScreen() {

	/**
	 * Created on first access; its constructor reads itemsState, so this also creates the form
	 * model.
	 */
	val viewState: NormezoEditHouseScreenView by lazy {
		NormezoEditHouseScreenView(context, this, house, itemsState)
	}

	private var firstShow = true
	private var fieldsLoadFailed = false
	private val itemsState: FormViewModel by lazy { FormViewModel(this) }

	private var fieldsRequest: PagedListRequest2<FormField>? = null
	private var updateRequest: FormParseRequest? = null

	init {
		visibility = DeferredActionScreen.Visibility.GONE
	}

	override fun installInsetsListener() {
		super.installInsetsListener()

		// Only an existing remote URL becomes an image here. saveHouse uploads only a locally
		// picked image, so an unchanged photo is not re-sent.
		viewState.selectedImage = house.imageUrl?.let { RemoteImagePickerImage(it) }
		viewState.isFull = house.full
		viewState.description = TextFieldValue(house.description)
		viewState.onBackButtonClicked = { parentContainer?.pop() }
		viewState.onSaveButtonClicked = { if (itemsState.hasChanges) saveHouse() else parentContainer?.pop() }
	}

	override fun onResume() {
		super.onResume()

		// Fields load on the first resume, or again after a failed load, so returning to this screen
		// does not otherwise refetch them and replace the form.
		if (firstShow || fieldsLoadFailed) {
			firstShow = false
			loadFields()
		}
	}

	override fun onPause() {
		super.onPause()
		// The alert is not restored on resume, but a failed field load is retried there.
		itemsState.setAlertHandler(null)
	}

	override fun onDestroy() {
		super.onDestroy()
		fieldsRequest?.cancel()
		updateRequest?.cancel()
		itemsState.dispose()
	}

	override fun createView() = viewState

	override fun onBackPressed(): Boolean {
		// Back first closes an open picker and consumes the event. Only when no picker is visible
		// does the base class handle it.
		if (itemsState.isPickerVisible) {
			itemsState.setPickerVisible(false)
			return true
		}

		return super.onBackPressed()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		itemsState.onActivityResult(requestCode, resultCode, data)
	}

	private fun loadFields() {
		// Cancels any earlier fields request before a new one replaces it. The flag is reset first
		// so that only an error from this request sets it again.
		fieldsRequest?.cancel()
		fieldsLoadFailed = false
		itemsState.setPhotoLoading(true)

		// On success the loaded fields replace the form's fields. On error the flag makes the next
		// resume retry, and the dialog offers a retry now or leaving the screen.
		fieldsRequest = PagedListRequest2(
			page = -1,
			path = "normezo/houses/${house.id}/fields",
			parser = ::FormField,
			onSuccess = { _, items ->
				itemsState.setPhotoLoading(false)
				itemsState.setFields(items)
			},
			onError = { _, _ ->
				fieldsLoadFailed = true
				itemsState.setPhotoLoading(false)
				itemsState.setAlertHandler(AlertDialog.retryCancelDialog(onCancelClicked = { parentContainer?.pop() }, onRetryClicked = { loadFields() }))
			}
		)
	}

	private fun saveHouse() {
		itemsState.setPhotoLoading(true)

		// isFull and description are always sent. image is sent only when the selected image is
		// local, for example after a new photo is picked.
		val formData = mutableMapOf<String, Any?>()
		formData["isFull"] = viewState.isFull
		formData["description"] = viewState.description.text

		val image = (viewState.selectedImage as? LocalImagePickerImage)?.file
		if (image != null) {
			formData["image"] = image
		}

		// Field values are written after the fixed keys, so a field whose fieldId matches one of
		// those keys replaces that key's value.
		itemsState.getFields().fold(formData) { data, item -> data[item.fieldId] = item.toJsonValue(); data }

		updateRequest?.cancel()
		updateRequest = FormParseRequest("", formData, "normezo/houses/${house.id}/update", { GuestHouse(it) },
			{
				// On success, each EventBus listener registered for GuestHouse gets a one-item
				// list with the parsed house, and then the screen closes.
				item ->
				itemsState.setPhotoLoading(false)
				// Notify everyone listening for house updates
				EventBus.listeners[GuestHouse::class]?.forEach { (it as (List<GuestHouse>) -> Unit).invoke(listOf(item as GuestHouse)) }
				parentContainer?.pop()
			}, { message ->
				Logger.error("Failed to save house!")
				itemsState.setPhotoLoading(false)

				// A non-null message is shown in an OK dialog under the error title. A null
				// message instead offers a retry that rebuilds formData from the current state.
				if (message != null) {
					itemsState.setAlertHandler(AlertDialog.okDialog(getStringResource(context, StringIds.errorTitle), message))
				} else {
					itemsState.setAlertHandler(AlertDialog.retryCancelDialog(onRetryClicked = { saveHouse() }))
				}
			})
	}
}
