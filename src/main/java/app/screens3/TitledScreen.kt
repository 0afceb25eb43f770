package app.screens3

import app.common.BaseScreen
import app.core.AppConfig
import app.extensions.Strings
import app.main.R

class TitledScreen : BaseScreen() {

    override fun installInsetsListener() {
        super.installInsetsListener()
        // Uses the configured title, or the resource fallback when none is set.
        baseView().setTitle(AppConfig.strings().getString { screenTitle() } ?: Strings.get(context(), R.string.screen_title_fallback))
    }

}
