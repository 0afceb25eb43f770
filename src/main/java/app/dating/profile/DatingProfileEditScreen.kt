/*
 * Edit variant of the dating profile form: it reuses the base form filling, swaps in edit-specific
 * title and submit label, and after a save opens the dating tabs instead of returning to the
 * previous screen.
 */
package app.dating.profile

import app.main.StringIds
import app.util.getStringResource
import dating.tabs.DatingTabsScreen
import dating.DatingProfile

class DatingProfileEditScreen(datingProfile: DatingProfile) : DatingProfileScreen(datingProfile) {

    override fun populateForm() {
        super.populateForm()

        formView.screenTitle = getStringResource(context, StringIds.editDatingProfileTitle)
        formView.submitButtonLabel = getStringResource(context, StringIds.editDatingProfileSubmit)
    }

    override fun onProfileSaved(datingProfile: DatingProfile) {
        parentContainer?.push(DatingTabsScreen(datingProfile, null))
    }
}
