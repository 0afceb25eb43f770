/*
 * Reads one promotional banner from a JSON object: title texts, an optional button label, button
 * URL and image, plus a list of SelectableItem filter options.
 */
package app.dating.model

import app.compose.extensions.mapJsonObjects
import app.util.getJsonArrayOrNull
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class PromoBanner(jsonObject : JSONObject) {
    val id = jsonObject.getStringOrNull("id")
    val title = jsonObject.getStringOrThrow("title", "")
    val subtitle = jsonObject.getStringOrThrow("subtitle", "")
    val description= jsonObject.getStringOrThrow("description", "")
    val buttonLabel= jsonObject.getStringOrNull("buttonLabel")
    /**
     * The JSON key is buttonURL, spelled differently from the property name.
     */
    val buttonUrl= jsonObject.getStringOrNull("buttonURL")
    val image =  jsonObject.getStringOrNull("image")

    /**
     * A missing filterOptions array gives an empty list; the lambda's jsonObject parameter shadows
     * the constructor's.
     */
    val filterOptions = jsonObject.getJsonArrayOrNull("filterOptions")?.mapJsonObjects {
            jsonObject -> SelectableItem(jsonObject)
    }.orEmpty()
}
