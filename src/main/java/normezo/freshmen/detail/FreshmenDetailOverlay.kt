/*
 * Screen view for a freshman's detail page that adds a favorite floating action button in the
 * bottom-end corner, shown only to house admins. The loading flag is Compose state, so calling
 * setFavoriteLoading redraws the button. Clicks are passed to onFavoriteButtonClicked, which the
 * owner assigns.
 */
package normezo.freshmen.detail

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner
import app.core.AppDimens
import app.normezo.NormezoSession
import app.ui.compose.FavoriteFloatingActionButton
import nl.fentevex.base.screens.normezo.user.NormezoUserScreenView

class FreshmenDetailOverlay(context: Context, lifecycleOwner: LifecycleOwner)
	: NormezoUserScreenView(context, lifecycleOwner) {

	/**
	 * Compose state, so overlay reads it and recomposes when it changes.
	 */
	private val favoriteLoading = mutableStateOf(false)
	/**
	 * A no-op until the owner assigns a handler.
	 */
	var onFavoriteButtonClicked: () -> Unit = {}

	@Composable
	override fun BoxScope.overlay() {
		if (NormezoSession.isHouseAdmin()) {
			val overlayModifier = Modifier
				.align(Alignment.BottomEnd)
				.padding(horizontal = AppDimens.horizontalPadding(), vertical = AppDimens.verticalPadding())
				.padding(bottom = navigationBarsBottomPadding)

			FavoriteFloatingActionButton(
				modifier = overlayModifier,
				favorite = normezoUser?.favorite ?: false,
				loading = isFavoriteLoading(),
				onClick = { onFavoriteButtonClicked.invoke() }
			)
		}
	}

	fun isFavoriteLoading() = favoriteLoading.value
	fun setFavoriteLoading(value: Boolean) { favoriteLoading.value = value }
}
