/*
 * Reads a start–end page range from JSON and offers it as a picker option, with an id built from
 * the bounds and a localized title.
 */
package app.range

import app.core.AppContextProvider
import app.main.StringIds
import app.picker.OptionItem
import app.util.getIntOrThrow
import org.json.JSONObject

class PageRange(jsonObject: JSONObject) : OptionItem {
    val start: Int = jsonObject.getIntOrThrow("start")
    val end: Int = jsonObject.getIntOrThrow("end")
    /**
     * Start 3 and end 7 give the id "3-7". A missing key makes getIntOrThrow throw during
     * construction.
     */
    private val rangeId: String = "$start-$end"

    override val id get() = rangeId

    /**
     * The title is looked up again on every read, using the app-wide context.
     */
    override val title get() = AppContextProvider.context.getString(StringIds.pageRangeTitle, start, end)
}
