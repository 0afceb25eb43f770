package app.config

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R
import app.main.Icons
import app.main.StringIds
import app.util.getStringOrThrow
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** A tab of the bottom bar, with the label shown when the config gives no title and its icon. */
enum class BottomBar(@StringRes val label: Int, @DrawableRes val icon: Int) {
    Dashboard(R.string.dashboard_title, Icons.homePin),
    Profile(StringIds.profileTabTitle, Icons.profileTab),
    More(StringIds.moreTitle, Icons.moreButtonIcon);

    companion object {
        /**
         * Reads "type" case-insensitively. An unknown type throws JSONException, which fails the
         * whole config parse like an unknown dashboard type does.
         */
        fun parse(jsonObject: JSONObject): BottomBar {
            return when (val type = jsonObject.getStringOrThrow("type").lowercase(Locale.ROOT)) {
                "dashboard" -> Dashboard
                "profile" -> Profile
                "more" -> More
                else -> throw JSONException("Type $type not found in BottomBar")
            }
        }
    }
}
