/*
 * Holds optional display texts, mostly page titles plus a few instruction texts, built from a
 * configuration JSON object. The Factory companion's fromJson reads each text from the JSON key
 * spelled exactly like the matching property and passes it through getNonEmptyString. Callers pass
 * an already parsed JSONObject to fromJson and get an immutable config back. Nothing here keeps
 * shared state, and no call order is needed beyond parsing the JSON first.
 */
package app.config

import app.compose.extensions.getNonEmptyString
import org.json.JSONObject

/**
 * Every text is optional and defaults to null, so StringsConfig() with no arguments is valid with
 * every text absent. As a data class, two configs are equal only when all twenty-two fields match.
 */
data class StringsConfig(
        val dashboardTitle: String? = null,
        val newsPageTitle: String? = null,
        val bulletinPageTitle: String? = null,
        val bulletin2PageTitle: String? = null,
        val calendarPageTitle: String? = null,
        val braroRenPageTitle: String? = null,
        val photoAlbumsPageTitle: String? = null,
        val ixvarioPageTitle: String? = null,
        val profilePageTitle: String? = null,
        val morePageTitle: String? = null,
        val searchPageTitle: String? = null,
        val mapPageTitle: String? = null,
        val careersPageTitle: String? = null,
        val dealsPageTitle: String? = null,
        val shopPageTitle: String? = null,
        val shop2PageTitle: String? = null,
        val shopInstructionsText: String? = null,
        val shop2InstructionsText: String? = null,
        val suspensionsPageTitle: String? = null,
        val memberCardsAddInstructionsText: String? = null,
        val belraRexTitle: String? = null,
        val housesTitle: String? = null,
        val contactPageTitle: String? = null,
) {
    /**
     * Naming the companion Factory lets callers write either StringsConfig.fromJson(json) or
     * StringsConfig.Factory.fromJson(json); both reach the same function.
     */
    companion object Factory {
        /**
         * Reads only the twenty-two keys listed below. Any other key in jsonObject is ignored, and
         * each field takes whatever getNonEmptyString returns for its key.
         */
        fun fromJson(jsonObject: JSONObject): StringsConfig {
            // Named arguments make the order of these lines irrelevant, but each key string must
            // match its JSON key exactly, since JSONObject keys are case-sensitive. A property
            // added to the constructor without a line here still compiles and keeps its null
            // default, so that text never loads from JSON. A key misspelled here is read under the
            // wrong name, so its field gets whatever getNonEmptyString returns for a key that is
            // absent.
            return StringsConfig(
                    dashboardTitle = jsonObject.getNonEmptyString("dashboardTitle"),
                    newsPageTitle = jsonObject.getNonEmptyString("newsPageTitle"),
                    bulletinPageTitle = jsonObject.getNonEmptyString("bulletinPageTitle"),
                    bulletin2PageTitle = jsonObject.getNonEmptyString("bulletin2PageTitle"),
                    calendarPageTitle = jsonObject.getNonEmptyString("calendarPageTitle"),
                    braroRenPageTitle = jsonObject.getNonEmptyString("braroRenPageTitle"),
                    photoAlbumsPageTitle = jsonObject.getNonEmptyString("photoAlbumsPageTitle"),
                    ixvarioPageTitle = jsonObject.getNonEmptyString("ixvarioPageTitle"),
                    profilePageTitle = jsonObject.getNonEmptyString("profilePageTitle"),
                    morePageTitle = jsonObject.getNonEmptyString("morePageTitle"),
                    searchPageTitle = jsonObject.getNonEmptyString("searchPageTitle"),
                    mapPageTitle = jsonObject.getNonEmptyString("mapPageTitle"),
                    careersPageTitle = jsonObject.getNonEmptyString("careersPageTitle"),
                    dealsPageTitle = jsonObject.getNonEmptyString("dealsPageTitle"),
                    shopPageTitle = jsonObject.getNonEmptyString("shopPageTitle"),
                    shop2PageTitle = jsonObject.getNonEmptyString("shop2PageTitle"),
                    shopInstructionsText = jsonObject.getNonEmptyString("shopInstructionsText"),
                    shop2InstructionsText = jsonObject.getNonEmptyString("shop2InstructionsText"),
                    suspensionsPageTitle = jsonObject.getNonEmptyString("suspensionsPageTitle"),
                    memberCardsAddInstructionsText = jsonObject.getNonEmptyString("memberCardsAddInstructionsText"),
                    belraRexTitle = jsonObject.getNonEmptyString("belraRexTitle"),
                    housesTitle = jsonObject.getNonEmptyString("housesTitle"),
                    contactPageTitle = jsonObject.getNonEmptyString("contactPageTitle"),
            )
        }
    }
}
