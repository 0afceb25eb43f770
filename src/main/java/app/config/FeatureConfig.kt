/*
 * Gathers the app's feature switches and nested section configurations into one object, built from
 * a JSON object by parse. Each Boolean switch and the bulletin image limit have the same default
 * in the constructor and in parse, so a missing key and a default-constructed instance agree.
 * Nested sections are parsed by their own types' parsers and fall back to default instances when
 * the lookup yields null, except the dashboard countdown, which stays null. Callers read the
 * derived isStartingOnActivation and resolve overridable texts through getString against the
 * strings section.
 */
package app.config

import app.util.getBooleanOrThrow
import app.util.getIntOrThrow
import app.util.getJsonArrayOrNull
import app.util.getJsonObjectOrNull
import org.json.JSONObject

/**
 * Every constructor parameter has a default, so FeatureConfig() describes an app with all switches
 * off, a limit of one bulletin image, default nested sections and no countdown.
 */
class FeatureConfig(
    val enabled: Boolean = false,
    val activationEnabled: Boolean = false,
    val shouldStartOnActivation: Boolean = false,

    val ixvarioYearsEnabled: Boolean = false,
    val lustrumEnabled: Boolean = false,
    val newsLikesAndCommentsEnabled: Boolean = false,
    val managerConfig: IxvarioConfig = IxvarioConfig(),
    val profileConfig: ProfileConfig = ProfileConfig(),

    val myNotificationsEnabled: Boolean = false,
    val bulletinMessageOwnersEnabled: Boolean = false,
    val bulletinUnreadCountersEnabled: Boolean = false,
    val bulletin2UnreadCountersEnabled: Boolean = false,
    val bulletinMaxNumberOfImages: Int = 1,
    val careersFilterEnabled: Boolean = false,
    val memberCardsTransactionsEnabled: Boolean = false,
    val memberCardsTopUpEnabled: Boolean = false,
    val memberCardsAddEnabled: Boolean = false,
    val chugEnabled: Boolean = false,
    val congratulatingEnabled: Boolean = false,
    val followingEnabled: Boolean = false,
    val calendarEnrollmentsListEnabled: Boolean = false,
    val roomReservationsListEnabled: Boolean = false,
    val documentsOnlineOnlyEnabled: Boolean = false,

    val dashboardCountdown: Countdown? = null,
    val dashboardStructure: DashboardStructure = DashboardStructure(),
    val bottomBarStructure: BottomBarStructure = BottomBarStructure(),
    val ixvarioStructure: IxvarioStructure = IxvarioStructure(),
    val housesMapConfig: MapPosition = MapPosition(),
    val shopConfig: ShopConfig = ShopConfig(),
    val shop2Config: ShopConfig = ShopConfig(),
    val datingConfig: DatingConfig = DatingConfig(),
    val normezo: HouseInfoTexts = HouseInfoTexts(),
    val splitBill: SplitBillConfig = SplitBillConfig(),

    val strings: StringsConfig = StringsConfig(),
) {
    // Starting on activation requires both flags: shouldStartOnActivation true with
    // activationEnabled false yields false, so the start switch has no effect while activation is
    // off.
    val isStartingOnActivation: Boolean
        get() = this.activationEnabled && this.shouldStartOnActivation

    // Helper function for when we need to resolve a string that is overridable in a StringConfig.
    fun getString(configuredString: StringsConfig.() -> String?): String? = configuredString(strings)

    companion object {
        // Keys are read one by one, each with a fallback equal to the constructor default. Nested
        // objects and arrays go through ?.let into their own parser, and ?: substitutes a default
        // instance when the lookup gives null; the shop and shop2 keys share ShopConfigParser but
        // fill separate fields. dashboardCountdown has no ?: fallback, so it is null both when the
        // key is missing and when Countdown.parse returns null after a JSONException. The manager
        // key fills managerConfig and the profile key fills profileConfig.
        fun parse(jsonObject: JSONObject): FeatureConfig = FeatureConfig(
            enabled = jsonObject.getBooleanOrThrow("enabled", false),
            activationEnabled = jsonObject.getBooleanOrThrow("activationEnabled", false),
            shouldStartOnActivation = jsonObject.getBooleanOrThrow("shouldStartOnActivation", false),
            ixvarioYearsEnabled = jsonObject.getBooleanOrThrow("ixvarioYearsEnabled", false),
            lustrumEnabled = jsonObject.getBooleanOrThrow("lustrumEnabled", false),
            newsLikesAndCommentsEnabled = jsonObject.getBooleanOrThrow("newsLikesAndCommentsEnabled", false),
            managerConfig = jsonObject.getJsonObjectOrNull("manager")?.let(IxvarioConfig.Companion::parse) ?: IxvarioConfig(),
            profileConfig = jsonObject.getJsonObjectOrNull("profile")?.let(ProfileConfig.Companion::parse) ?: ProfileConfig(),
            myNotificationsEnabled = jsonObject.getBooleanOrThrow("myNotificationsEnabled", false),
            bulletinMessageOwnersEnabled = jsonObject.getBooleanOrThrow("bulletinMessageOwnersEnabled", false),
            bulletinUnreadCountersEnabled = jsonObject.getBooleanOrThrow("bulletinUnreadCountersEnabled", false),
            bulletin2UnreadCountersEnabled = jsonObject.getBooleanOrThrow("bulletin2UnreadCountersEnabled", false),
            bulletinMaxNumberOfImages = jsonObject.getIntOrThrow("bulletinMaxNumberOfImages", 1),
            careersFilterEnabled = jsonObject.getBooleanOrThrow("careersFilterEnabled", false),
            memberCardsTransactionsEnabled = jsonObject.getBooleanOrThrow("memberCardsTransactionsEnabled", false),
            memberCardsTopUpEnabled = jsonObject.getBooleanOrThrow("memberCardsTopUpEnabled", false),
            memberCardsAddEnabled = jsonObject.getBooleanOrThrow("memberCardsAddEnabled", false),
            chugEnabled = jsonObject.getBooleanOrThrow("chugEnabled", false),
            congratulatingEnabled = jsonObject.getBooleanOrThrow("congratulatingEnabled", false),
            followingEnabled = jsonObject.getBooleanOrThrow("followingEnabled", false),
            calendarEnrollmentsListEnabled = jsonObject.getBooleanOrThrow("calendarEnrollmentsListEnabled", false),
            roomReservationsListEnabled = jsonObject.getBooleanOrThrow("roomReservationsListEnabled", false),
            documentsOnlineOnlyEnabled = jsonObject.getBooleanOrThrow("documentsOnlineOnlyEnabled", false),
            dashboardCountdown = jsonObject.getJsonObjectOrNull("dashboardCountdown")?.let(Countdown.Companion::parse),
            dashboardStructure = jsonObject.getJsonArrayOrNull("dashboardStructure")?.let(DashboardStructure.Companion::parse) ?: DashboardStructure(),
            bottomBarStructure = jsonObject.getJsonArrayOrNull("bottomBarStructure")?.let(BottomBarStructure.Companion::parse) ?: BottomBarStructure(),
            ixvarioStructure = jsonObject.getJsonArrayOrNull("ixvarioStructure")?.let(IxvarioStructure.Companion::parse) ?: IxvarioStructure(),
            housesMapConfig = jsonObject.getJsonObjectOrNull("housesMapConfig")?.let(MapPosition.Companion::parse) ?: MapPosition(),
            shopConfig = jsonObject.getJsonObjectOrNull("shop")?.let(ShopConfig.ShopConfigParser::parse) ?: ShopConfig(),
            shop2Config = jsonObject.getJsonObjectOrNull("shop2")?.let(ShopConfig.ShopConfigParser::parse) ?: ShopConfig(),
            datingConfig = jsonObject.getJsonObjectOrNull("dating")?.let(DatingConfig.Companion::parse) ?: DatingConfig(),
            normezo = jsonObject.getJsonObjectOrNull("normezo")?.let(HouseInfoTexts.Companion::parse) ?: HouseInfoTexts(),
            splitBill = jsonObject.getJsonObjectOrNull("splitBill")?.let(SplitBillConfig.SplitBillConfigParser::parse) ?: SplitBillConfig(),
            strings = jsonObject.getJsonObjectOrNull("strings")?.let(StringsConfig.Factory::fromJson) ?: StringsConfig(),
        )
    }
}
