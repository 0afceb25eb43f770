/*
 * Holds an entry's optional id, title, optional subtitle and thumbnail URL for display, built from
 * either an IxvarioItem or a Member.
 */
package app.bulletin2

import ixvario.screen.IxvarioItem
import app.ixvario.model.Member

class ItemSummary (val id: String?,
                   val title: String,
                   val subtitle: String?,
                   val thumbnailUrl: String?)
{
	companion object
	{
		fun fromItem(item: IxvarioItem): ItemSummary = ItemSummary(
			item.id,
			item.title,
			item.subtitle,
			item.imageUrl)

		// A member summary has a null id, and its title is the first name only.
		fun fromUser(user: Member): ItemSummary = ItemSummary(
			null,
			user.firstName,
			user.subtitle,
			user.imageUrl)
	}
}
