package app.config

import app.compose.extensions.mapJsonObjects
import org.json.JSONArray

/** The ixvario item types of the app, by their lowercase type string. */
class IxvarioStructure(val itemTypes: Map<String, ItemType> = emptyMap()) {
    companion object {
        fun parse(jsonArray: JSONArray): IxvarioStructure =
            IxvarioStructure(jsonArray.mapJsonObjects(convert = ItemType.Companion::parse).associateBy { it.id })
    }
}
