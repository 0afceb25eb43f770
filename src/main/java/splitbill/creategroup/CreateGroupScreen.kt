/*
 * Runs the first step of creating a split-bill group. A single FormViewModel is shared with the
 * form view, which uses it for photo picking, while the screen forwards back presses, activity
 * results and destruction to it. Navigation callbacks are wired in installInsetsListener.
 * Continuing pushes the members step with a snapshot of the form's values taken at that moment.
 */
package splitbill.creategroup

import android.content.Intent
import app.forms.FormViewModel
import app.main.StringIds
import app.picker.RequestSelectionScreen
import app.util.getStringResource
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.textpage.TextPageScreen
import wallet.CardItem
import splitbill.creategroup2.CreateGroupScreen as CreateGroupMembersScreen

/**
 * First step of creating a split-bill group: name, text, image, the member card that pays and the
 * terms. Continuing opens the members step with these values.
 */
class CreateGroupScreen : DeferredActionScreen() {

    /**
     * The same handler instance is passed to the view, so photo requests made there and the
     * results forwarded here reach one object.
     */
    private val formHandler by lazy { FormViewModel(this) }
    private val formView by lazy { CreateGroupScreenView(context, this, formHandler) }

    init {
        visibility = Visibility.GONE
    }

    override fun createView() = formView

    /**
     * Callbacks are assigned after the base setup; before that, the view's buttons do nothing.
     */
    override fun installInsetsListener() {
        super.installInsetsListener()
        formView.onBackButtonClicked = { parentContainer?.pop() }
        formView.onTermsLinkClicked = { parentContainer?.push(TextPageScreen.createTermsAndConditions()) }
        formView.onMemberCardPickerClicked = ::openMemberCardPicker
        // parameters() is called on tap, so the members step gets the values current at that
        // moment.
        formView.onContinueButtonClicked = { parentContainer?.push(CreateGroupMembersScreen(formView.parameters())) }
    }

    private fun openMemberCardPicker() {
        // The picker lists the user's registration cards as CardItem and writes the choice back to
        // the form, where it feeds the Continue button's enabled state.
        parentContainer?.push(
            RequestSelectionScreen(
                title = getStringResource(context, StringIds.memberCardPickerTitle),
                requestUrlPath = "users/me/registrationCards",
                parseItemFunction = ::CardItem,
                selectedItem = formView.memberCard,
                onSelected = { formView.memberCard = it as CardItem? }
            )
        )
    }

    override fun onBackPressed(): Boolean {
        // An open photo source sheet takes the back press first.
        if (formHandler.getIsPickerVisible()) {
            formHandler.setPickerVisible(false)
            // True marks the back press as handled, so the screen stays open while only the sheet
            // closes.
            return true
        }
        return super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes activity results on so that photo requests started through formHandler get their
        // answer.
        formHandler.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The form handler is released only after the base screen has torn down.
        formHandler.dispose()
    }
}
