package app.shop

import app.config.ShopConfig
import app.config.StringsConfig
import app.core.AppConfig

/**
 * The two shops the More menu can open ("shop" and "shop2"). Each has its own API paths, its own
 * settings and its own configured texts.
 */
enum class ShopType(private val basePath: String, val config: () -> ShopConfig) {
    SHOP("shop", { AppConfig.currentUserSettings.shopConfig }),
    SHOP2("shop2", { AppConfig.currentUserSettings.shop2Config });

    /** Path of the categories with the offers currently on sale. */
    fun activeOffers(): String = "$basePath/activeOffers"

    /** Path of one offer. */
    fun urlFor(id: String?): String = "$basePath/offers/$id"

    /** Path an order is posted to. */
    fun path(): String = "$basePath/orders"

    /** The configured page title of this shop. */
    fun titleKey(): StringsConfig.() -> String? = if (this == SHOP) ({ shopPageTitle }) else ({ shop2PageTitle })

    /** The configured text above the order summary of this shop. */
    fun orderSummaryText(): StringsConfig.() -> String? =
        if (this == SHOP) ({ shopInstructionsText }) else ({ shop2InstructionsText })
}
