package app.photoalbums

import org.json.JSONObject
import util.readString

/**
 * One photo of an album; its id is what the view's selectedIds hold.
 */
class PhotoItem(jsonObject: JSONObject) {
    val id = jsonObject.readString("id")
    val image = jsonObject.readString("image")
}
