/*
 * Builds a form item from a JSON object at construction, reading each value once into a read-only
 * property. The title, id and imageUrl may be null, the rest come from throwing getters, and the
 * nested "form" object is parsed at once into a FormDefinition.
 */
package app.forms2

import app.form.FormDefinition
import app.util.getBooleanOrThrow
import app.util.getJsonObjectOrThrow
import app.util.getStringOrNull
import app.util.getStringOrThrow
import org.json.JSONObject
import app.util.getOptionalString

class FormItem(jsonObject: JSONObject) {
    private val formId: String? = jsonObject.getStringOrNull("id")
    val title: String? = jsonObject.getStringOrNull("title")
    val description: String = jsonObject.getStringOrThrow("description", "")
    val buttonTitle: String = jsonObject.getStringOrThrow("buttonTitle", "")
    val required: Boolean = jsonObject.getBooleanOrThrow("required")
    val imageUrl: String? = jsonObject.getOptionalString("imageUrl")
    val form: FormDefinition = FormDefinition(jsonObject.getJsonObjectOrThrow("form"))
}
