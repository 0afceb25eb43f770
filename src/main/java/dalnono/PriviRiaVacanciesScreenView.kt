/*
 * Renders the vacancies screen's Compose UI: a top bar with a title, back button, info button and
 * a filter icon, plus an overlay with an optional "+" floating button and a filter bottom sheet.
 * The owning screen passes in one PriviRiaVacancySelector, and the filter icon and the bottom
 * sheet both receive it. Click handling is exposed as public lambda properties, which the owner
 * must assign after construction. The filter icon appears only while the first tab is selected,
 * and the "+" button only when the repository flag is true.
 */
package dalnono

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.screens.base.BaseTabbedScreenView
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.ui.compose.NavigationBackButton
import app.ui.compose.FilterBottomSheet
import app.ui.compose.FilterTopBarIconButton
import app.ui.compose.NavigationInfoButton
import app.core.AppDimens
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.Alignment
import priviria.PriviRiaRepository
import app.main.StringIds
import app.priviria.vacancies.PriviRiaVacancySelector
import app.ui.compose.backButton

class PriviRiaVacanciesScreenView(
	context: Context,
	lifecycleOwner: LifecycleOwner,
	mode: Int,
	private val filterBottomSheetHandler: PriviRiaVacancySelector
) : BaseTabbedScreenView(context, lifecycleOwner, mode) {

	/**
	 * These default to no-ops, so a click before the owner assigns them does nothing.
	 */
	var onAddVacancyButtonClicked: () -> Unit = {}
	var onBackButtonClicked: () -> Unit = {}
	var onInfoButtonClicked: () -> Unit = {}

	@Composable
	override fun renderBody() {
		topAppBarAndStatusBarWithPartShadow(
			title = {
				Text(text = stringResource(StringIds.priviRiaVacanciesTitle))
			},

			navigationIcon = {
				backButton(
					onClick = { onBackButtonClicked() }
				)
			},

			actions = {
				AnimatedVisibility(
					visible = currentPage == 0
				) {
					// Gets the same handler as the FilterBottomSheet in renderOverlays, so the
					// icon and the sheet work through one selector.
					FilterTopBarIconButton(filterBottomSheetHandler)
				}

				NavigationInfoButton(
					onClick = { onInfoButtonClicked() }
				)
			},

			shadowAlpha = 0f
		)
	}

	@Composable
	fun BoxScope.PlusButton() {
		// Pins the button to the bottom-end corner, and navigationBarsPadding adds the system
		// navigation bar inset so the button is not drawn under that bar.
		val p = Modifier
			.align(Alignment.BottomEnd)
			.padding(
				AppDimens.screenPaddingHorizontal,
				AppDimens.screenPaddingVertical
			)
			.navigationBarsPadding()

		FloatingActionButton(
			onClick = { onAddVacancyButtonClicked() },
			modifier = p,
		) {
			Text(text = "+")
		}
	}

	@Composable
	override fun BoxScope.renderOverlays() {
		// The flag is nullable, so comparing with true hides the button for both null and false.
		if(PriviRiaRepository.canAddVacancy == true) {
			PlusButton()
		}

		// The sheet is drawn on every tab; only the filter icon that goes with it is tied to page
		// 0.
		FilterBottomSheet(
			handler = filterBottomSheetHandler,
			title = stringResource(StringIds.vacancyFilterTitle),
			allText = stringResource(StringIds.vacancyFilterSubtitle),
			buttonText = stringResource(StringIds.vacancyFilterSubHint)
		)
	}
}
