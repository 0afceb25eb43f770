package dalnono

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.q_2
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.screens.base.BaseTabbedScreenView
import components.ZMTopAppBarAndStatusBar
import components.backButton
import components.filterBottomSheet
import components.filterTopBarIconButton
import components.infoButton
import app.core.AppDimens
import j0.h0_2
import priviria.PriviRiaRepository
import app.main.StringIds
import app.priviria.vacancies.PriviRiaVacancySelector

/**
 * Tabbed view whose buttons call the screen's handlers; the screen sets these in onCreate.
 */
class PriviRiaVacanciesScreenView(
	context: Context,
	lifecycleOwner: LifecycleOwner,
	mode: Int,
	private val filterBottomSheetHandler: PriviRiaVacancySelector
) : BaseTabbedScreenView(context, lifecycleOwner, mode) {

	/**
	 * No-ops until the screen assigns them, so clicks before that do nothing.
	 */
	var onAddVacancyButtonClicked: () -> Unit = {}
	var onBackButtonClicked: () -> Unit = {}
	var onInfoButtonClicked: () -> Unit = {}

	@Composable
	override fun TopBar() {
		ZMTopAppBarAndStatusBar(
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
					filterTopBarIconButton(filterBottomSheetHandler)
				}

				infoButton(
					onClick = { onInfoButtonClicked() }
				)
			},

			elevated = false
		)
	}

	@Composable
	fun BoxScope.PlusButton() {
		val p = h0_2.b(
			q_2.j(
				Modifier.align(N0.e_2.a.c()),
				AppDimens.screenPaddingHorizontal,
				AppDimens.screenPaddingVertical
			)
		)

		FloatingActionButton(
			onClick = { onAddVacancyButtonClicked() },
			modifier = p,
		) {
			Text(text = "+")
		}
	}

	@Composable
	override fun BoxScope.Overlays() {
		// canAddVacancy is nullable; null hides the button, as false does.
		if(PriviRiaRepository.canAddVacancy == true) {
			PlusButton()
		}

		filterBottomSheet(
			filterHandler = filterBottomSheetHandler,
			titleText = stringResource(StringIds.vacancyFilterTitle),
			subtitleText = stringResource(StringIds.vacancyFilterSubtitle),
			subHintText = stringResource(StringIds.vacancyFilterSubHint)
		)
	}
}
