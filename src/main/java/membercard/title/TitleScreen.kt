/*
 * Sets the news list title from the user settings' news page title once the inherited insets
 * listener is installed. It falls back to the default title string when that lookup gives null.
 */
package membercard.title

import app.core.AppConfig
import app.main.StringIds
import app.util.getStringResource
import news.NewsScreen
import app.config.StringsConfig

class TitleScreen : NewsScreen() {
	private fun extractTitle(source: StringsConfig): String? {
        return source.newsPageTitle
	}

	override fun installInsetsListener() {
		super.installInsetsListener()

		listView.title = AppConfig.currentUserSettings.getString(::extractTitle) ?: getStringResource(context, StringIds.default_title)
	}
}
