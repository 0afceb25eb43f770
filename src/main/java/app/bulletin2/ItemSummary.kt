package app.bulletin2

import ixvario.screen.IxvarioItem
import models.UserSummary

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
			item.thumbnailUrl)

		// Users get a null id and their first name as title.
		fun fromUser(user: UserSummary): ItemSummary = ItemSummary(
			null,
			user.firstName,
			user.subtitle,
			user.imageUrl)
	}
}
