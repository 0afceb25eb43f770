package app.form

import app.compose.extensions.mapJsonArray
import app.compose.extensions.mapJsonObjects
import app.util.getJsonArrayOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject

class FormDefinition(jsonObj: JSONObject) {
    val id = jsonObj.getStringOrNull("id")
    val title = jsonObj.getStringOrThrow("title", "")
    val submitButtonText = jsonObj.getStringOrThrow("submitButtonText", "")
    val formFields = jsonObj.getJsonArrayOrThrow("formFields").mapJsonObjects(false, false, ::parseField)

    fun toFieldMap(): Map<String, Any?> {
        // When two fields share an id, associate keeps only the later field's value in the map.
        return formFields.associate { it.id2 to it.toJsonValue() }
    }

    companion object {
        private fun parseField(jsonObj: JSONObject) = FormField(jsonObj)
    }
}
