package app.bulletin2

import app.ixvario.detail.ItemDetailScreen
import app.navigation.ScreenStack
import app.member.UserProfileScreen

object OwnerNavigator
{
	/**
	 * Navigate to the owner of a bulletin item based on the owner type.
	 * - UserOwner: Navigate to UserProfileScreen
	 * - IxvarioOwner: Navigate to ItemDetailScreen
	 */
	fun navigateToOwner(owner: Bulletin.Owner, navigator: ScreenStack?)
	{
		// A null navigator pushes nothing. The screen opened depends only on the owner's kind.
		when (owner) {
			is Bulletin.UserOwner -> navigator?.push(UserProfileScreen(owner.user))
			is Bulletin.IxvarioOwner -> navigator?.push(ItemDetailScreen(owner.ixvario))
		}
	}
}
