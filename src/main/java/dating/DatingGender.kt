/*
 * Parses a gender option from JSON into a value object that serves as a picker option. Equality
 * and hashing use both id and title, so two parses of the same entry compare equal.
 */
package dating

import app.picker.OptionItem
import app.util.JsonParser
import app.util.getStringOrThrow
import org.json.JSONObject

class DatingGender(
  override val id: String,
  override val title: String
): OptionItem {
  companion object: JsonParser<DatingGender> {
    override fun parse(jsonObject: JSONObject): DatingGender {
      return DatingGender(jsonObject.getStringOrThrow("id"), jsonObject.getStringOrThrow("title"))
    }
  }

  override fun equals(other: Any?): Boolean {
    if(this === other) return true
    if(other !is DatingGender) return false

    // Both fields decide equality, and hashCode mixes the same two with the 31 multiplier so equal
    // objects hash alike.
    if(id != other.id) return false
    if(title != other.title) return false

    return true
  }

  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + title.hashCode()
    return result
  }

  override fun toString(): String {
    return "DatingGender(id=$id, title=$title)"
  }
}
