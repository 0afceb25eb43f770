/*
 * Maps profile top-section options between their JSON form, their icons and what happens when they
 * are tapped. parseOption reads the option's "type" field and hands it to parseOptionType, which
 * turns it into an option type or throws JSONException. iconFor and renderListCellRightItem draw
 * the tinted icon for each option. handleOptionClick either pushes a new screen onto the current
 * screen's parent container or opens a URL through a view intent. All methods are open for
 * subclasses, and a single handler is shared through the companion's getInstance.
 */
package app.forms3

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import app.cards.CardListScreen
import app.config.ProfileConfig
import app.main.Icons
import app.roomreservation.RoomReservationScreen
import app.screens.Screen
import app.util.IntentUtils
import app.util.getStringOrNull
import calendar.list.CalendarListScreen
import org.json.JSONException
import org.json.JSONObject
import braroren.ReservationScreen
import splitbill.SplitBillScreen
import ui.theme.AppTheme

open class ProfileTopSectionHandler {

    @Composable
    open fun renderListCellRightItem(option: ProfileConfig.TopSectionConfig.Option) {
        Image(
            painterResource(iconFor(option)),
            contentDescription = null,
            colorFilter = ColorFilter.tint(AppTheme.colors.iconTint),
        )
    }

    /**
     * Only URL options get their own icon; every other option type falls back to the default icon.
     */
    open fun iconFor(option: ProfileConfig.TopSectionConfig.Option) : Int {
        return when (option.type) {
            is ProfileConfig.TopSectionConfig.Option.OptionType.UrlOptionType -> {
                Icons.url_option
            }
            else -> Icons.default_option
        }
    }

    /**
     * Screen-based options are pushed onto the screen's parent container, so a screen with no
     * parent container ignores the click. URL options instead start a view intent with the
     * screen's context.
     */
    open fun handleOptionClick(screen: Screen, option: ProfileConfig.TopSectionConfig.Option) {
        when (option.type) {
            is ProfileConfig.TopSectionConfig.Option.OptionType.CreoCard -> {
                screen.parentContainer?.push(CardListScreen())
            }
            is ProfileConfig.TopSectionConfig.Option.OptionType.CreoSplitBill -> {
                screen.parentContainer?.push(SplitBillScreen())
            }
            is ProfileConfig.TopSectionConfig.Option.OptionType.UrlOptionType -> {
                // A null url is turned into an empty string before the intent is built.
                val intent = IntentUtils.createViewIntent((option.type as ProfileConfig.TopSectionConfig.Option.OptionType.UrlOptionType).url.orEmpty())
                IntentUtils.startIntent(screen.context, intent)
            }
            is ProfileConfig.TopSectionConfig.Option.OptionType.CalendarEnrollments -> {
                screen.parentContainer?.push(CalendarListScreen(1))
            }
            is ProfileConfig.TopSectionConfig.Option.OptionType.RestaurantReservations -> {
                screen.parentContainer?.push(ReservationScreen(1))
            }
            is ProfileConfig.TopSectionConfig.Option.OptionType.RoomReservations -> {
                screen.parentContainer?.push(RoomReservationScreen(1))
            }
        }
    }

    /**
     * The match is on exact, case-sensitive strings, and only the "url" type reads another field
     * from jsonObject. A null or unknown type string reaches the else branch and throws
     * JSONException, so callers must handle that failure.
     */
    open fun parseOptionType(typeString: String?, jsonObject: JSONObject): ProfileConfig.TopSectionConfig.Option.OptionType {
        return when (typeString) {
            "creo-card" -> {
                ProfileConfig.TopSectionConfig.Option.OptionType.CreoCard
            }
            "creo-split-bill" -> {
                ProfileConfig.TopSectionConfig.Option.OptionType.CreoSplitBill
            }
            "calendar-enrollments" -> {
                ProfileConfig.TopSectionConfig.Option.OptionType.CalendarEnrollments
            }
            "restaurant-reservations" -> {
                ProfileConfig.TopSectionConfig.Option.OptionType.RestaurantReservations
            }
            "room-reservations" -> {
                ProfileConfig.TopSectionConfig.Option.OptionType.RoomReservations
            }
            "url" -> {
                // A missing "url" field still gives a URL option, but with a null url, which
                // handleOptionClick later replaces with an empty string.
                ProfileConfig.TopSectionConfig.Option.OptionType.UrlOptionType(getStringOrNull(jsonObject, "url"))
            }
            else -> {
                // Unknown option type
                throw JSONException("Unknown top section option type")
            }
        }
    }

    open fun parseOption(jsonObject: JSONObject) : ProfileConfig.TopSectionConfig.Option.OptionType {
        // getStringOrNull can give null here; parseOptionType then throws instead of returning a
        // type.
        val optionType = getStringOrNull(jsonObject, "type")
        return parseOptionType(optionType, jsonObject)
    }

    companion object {
        /**
         * Created eagerly as the base handler and returned unchanged by every getInstance call.
         */
        private var instance: ProfileTopSectionHandler = ProfileTopSectionHandler()

        @JvmStatic
        fun getInstance(): ProfileTopSectionHandler {
            return instance
        }
    }
}
