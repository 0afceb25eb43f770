/*
 * Contact text page that, once its insets listener is installed, marks itself loaded, hides the
 * title header line and sets its title.
 */
package textpages

import app.core.AppConfig
import app.main.StringIds
import app.util.getStringResource
import nl.fentevex.base.screens.textpage.TextPageScreen

class ContactPage : TextPageScreen("textpages/contact", false) {
    // Assign an explicit title
    override fun installInsetsListener() {
        // The base setup runs first, so the page-view changes below are applied after it.
        super.installInsetsListener()

        setLoaded(true)
        pageView.showTitleHeaderLine = false

        // A user-specific contact title is used when one is set; otherwise the title comes from
        // the string resource.
        pageView.title = AppConfig.currentUserSettings.getString { contactPageTitle } ?: getStringResource(context, StringIds.contact_title)
    }
}
