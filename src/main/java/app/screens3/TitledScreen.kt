/*
 * Photo albums screen whose list title is set right after the insets listener is installed, taken
 * from the user setting when present and otherwise from the default string.
 */
package app.screens3

import app.photoalbums.PhotoAlbumsScreen
import app.core.AppConfig
import app.main.R
import app.util.getStringResource
import app.main.StringIds

class TitledScreen : PhotoAlbumsScreen() {

    override fun installInsetsListener() {
        super.installInsetsListener()
        listView.title = AppConfig.currentUserSettings.getString { photoAlbumsPageTitle } ?: getStringResource(context, StringIds.photoAlbumsTitle)
    }

}
