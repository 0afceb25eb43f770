package app.bulletin2

import app.picker.OptionItem
import app.util.getIntOrThrow
import app.util.getStringOrThrow
import org.json.JSONObject

/**
 * Picker views compare categories by id, so two instances with the same id count as the same
 * selection.
 */
class BulletinCategory:OptionItem
{
	override val id:String
	override val title:String
	val unread:Int 
    
    constructor(jsonObject:JSONObject)
    {
    	id = jsonObject.getStringOrThrow("id")
    	title = jsonObject.getStringOrThrow("title")
    	unread = jsonObject.getIntOrThrow("unread",0)
    }
    
    // Copies id and title from the given category and replaces only the unread count; the source
    // object is left unchanged.
    constructor(bulletinCategory:BulletinCategory,unread:Int)
    {
    	id = bulletinCategory.id 
    	title = bulletinCategory.title 
    	this.unread = unread
    }
}
