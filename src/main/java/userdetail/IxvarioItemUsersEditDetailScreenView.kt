/*
 * A Compose screen for editing one group member's link to an item: start and end year, role and
 * group admin flag, plus an optional remove link and a save or add button. The fields are Compose
 * state, so the content built in init recomposes when they change, and the parsed years feed
 * isValidYears, which enables or disables the footer button. The screen only invokes the
 * onBackButtonClicked, onSaveClicked and removeLinkClicked callbacks, and it shows whatever
 * isLoadingOverlay and alertHandler hold, so the host assigns these and reads the edited values
 * back from the public fields.
 */
package userdetail

import ui.theme.provideTheme
import ixvario.screen.IxvarioItem
import app.almanac.GroupMember
import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.R
import app.core.AlertDialog
import app.core.AppConfig
import app.core.AppDimens
import app.ui.compose.alertFromHandler
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMLabeledCheckBox
import app.ui.compose.LabeledTextField
import app.groupedit.renderHintDecoration
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.topAppBar
import app.ui.compose.partShadow
import app.ui.compose.ZMStatusBar
import app.ui.compose.UserHeaderCard
import app.ui.compose.ZMButton
import app.compose.extensions.footerButton
import app.compose.extensions.screenContentPadding
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.core.AlertHandler
import app.core.Dimens
import app.ui.compose.BackButton

class IxvarioItemUsersEditDetailScreenView(
	context: Context,
	lifecycleOwner: LifecycleOwner,
	private val ixvarioItem: IxvarioItem,
	private val editIxvarioItemUser: GroupMember
) : ComposeHostScreen(context, lifecycleOwner) {
	/**
	 * The text fields start from the member's stored values, and years of zero or less become an
	 * empty field.
	 */
	var startYearTextValue: TextFieldValue by mutableStateOf(TextFieldValue(this.startYearString()))
	var endYearTextValue: TextFieldValue by mutableStateOf(TextFieldValue(this.endYearString()))
	var roleTextValue: TextFieldValue by mutableStateOf(TextFieldValue(this.editIxvarioItemUser.role))
	var isGroupAdmin: Boolean by mutableStateOf(this.editIxvarioItemUser.isGroupAdmin)
	/**
	 * The host sets these two to show the loader over the whole screen or a dialog; nothing in
	 * this class changes them.
	 */
	var isLoadingOverlay: Boolean by mutableStateOf(false)
	var alertHandler: AlertHandler? by mutableStateOf(null)
	/**
	 * Each recomputes only when its text state changes: "1999" gives 1999, while an empty or
	 * unparsable text such as "" or "99999999999" (too large for Int) gives -1.
	 */
	val startYearInt: Int by derivedStateOf { this.computeStartYear() }
	val endYearInt: Int by derivedStateOf { this.computeEndYear() }
	/**
	 * These default to no-ops, so a tap does nothing until the host assigns a handler.
	 */
	var onBackButtonClicked: () -> Unit = { }
	var onSaveClicked: () -> Unit = { }
	var removeLinkClicked: () -> Unit = { }

	// Years of zero or less are shown as an empty field
	private fun startYearString(): String {
		val value = this.editIxvarioItemUser.startYear
		return if (value <= 0) "" else value.toString()
	}

	private fun endYearString(): String {
		val value = this.editIxvarioItemUser.endYear
		return if (value <= 0) "" else value.toString()
	}

	/**
	 * The compose view fills its parent, and setContent builds the whole tree once; later updates
	 * come only from recomposition on the state fields.
	 */
	init {
		this.composeView.layoutParams =
			ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		this.setupView(this.composeView)
		this.composeView.setContent {
			AppTheme {
				ZMStatusBar()
				Box(Modifier.fillMaxSize()) {
					Column(Modifier.fillMaxSize()) {
						// The same scroll state drives the content scrolling and the app bar
						// shadow, so the bar is elevated only once the content has moved.
						val scrollState = rememberScrollState()
						AppBarAndStatusBar(scrollState = scrollState) {
							Text(this@IxvarioItemUsersEditDetailScreenView.ixvarioItem.title)
						}
						// weight(1f) lets the scrolling column take only the space left over,
						// which keeps the footer button below it on screen.
						Column(
							Modifier
								.fillMaxSize()
								.weight(1f)
								.background(AppTheme.colors.background)
								.screenContentPadding()
								.verticalScroll(scrollState)
						) {
							UserHeaderCard(
								this@IxvarioItemUsersEditDetailScreenView.editIxvarioItemUser.imageUrl,
								this@IxvarioItemUsersEditDetailScreenView.editIxvarioItemUser.displayName,
								this@IxvarioItemUsersEditDetailScreenView.editIxvarioItemUser.userSubtitle
							)
							Column(
								Modifier
									.fillMaxWidth()
									.padding(horizontal = Dimens.screenPaddingHorizontal, vertical = Dimens.screenPaddingVertical)
							) {
								// When the flag is off the year fields are hidden, but
								// isValidYears still reads their texts, which then keep their
								// initial values.
								if (AppConfig.currentUserSettings.ixvarioYearsEnabled) {
									Text(stringResource(R.string.ixvario_years_intro), Modifier.fillMaxWidth())
									Spacer(Modifier.height(20.dp))
									LabeledTextField(
										label = stringResource(R.string.start_year),
										value = startYearTextValue,
										onValueChange = {
											// Only digits are accepted for a year
											if (TextUtils.isDigitsOnly(it.text)) {
												startYearTextValue = it
											}
										},
										keyboardType = KeyboardType.Number,
										content = { innerTextField ->
											renderHintDecoration(
												startYearTextValue.text,
												stringResource(R.string.start_year_hint),
												innerTextField
											)
										}
									)
									Spacer(Modifier.height(20.dp))
									LabeledTextField(
										label = stringResource(R.string.end_year),
										value = endYearTextValue,
										onValueChange = {
											if (TextUtils.isDigitsOnly(it.text)) {
												endYearTextValue = it
											}
										},
										keyboardType = KeyboardType.Number,
										content = { innerTextField ->
											renderHintDecoration(
												endYearTextValue.text,
												stringResource(R.string.end_year_hint),
												innerTextField
											)
										}
									)
									Spacer(Modifier.height(20.dp))
								}
								LabeledTextField(
									label = stringResource(R.string.role),
									value = roleTextValue,
									onValueChange = {
										roleTextValue = it
									},
									keyboardType = KeyboardType.Text,
									content = { innerTextField ->
										renderHintDecoration(
											roleTextValue.text,
											stringResource(R.string.role_hint),
											innerTextField
										)
									}
								)
								Spacer(Modifier.height(20.dp))
								// Without this permission the checkbox gets no change handler, is
								// drawn at half opacity and is followed by an explanation text,
								// while still showing the current admin value.
								val canChangeGroupAdmin =
									this@IxvarioItemUsersEditDetailScreenView.editIxvarioItemUser.canEditGroupAdmin
								ZMLabeledCheckBox(
									checked = isGroupAdmin,
									onCheckedChange = if (canChangeGroupAdmin) {
										{ checked: Boolean -> isGroupAdmin = checked }
									} else {
										null
									},
									modifier = Modifier.alpha(if (canChangeGroupAdmin) 1.0f else 0.5f),
									labelContent = { Text(stringResource(R.string.group_admin)) }
								)
								if (!this@IxvarioItemUsersEditDetailScreenView.editIxvarioItemUser.canEditGroupAdmin) {
									Spacer(Modifier.height(12.dp))
									Text(stringResource(R.string.group_admin_not_editable))
								}
								// Removal is offered only for a member already in the group who
								// may also be deleted; otherwise no link is drawn.
								if (this@IxvarioItemUsersEditDetailScreenView.editIxvarioItemUser.addedToGroup &&
									this@IxvarioItemUsersEditDetailScreenView.editIxvarioItemUser.canDelete
								) {
									Spacer(Modifier.height(40.dp))
									Text(
										stringResource(R.string.remove_from_item),
										Modifier
											.fillMaxWidth()
											.clickable { removeLinkClicked() }
											.padding(10.dp),
										color = AppTheme.colors.destructive,
										textDecoration = TextDecoration.Underline,
										textAlign = TextAlign.Center
									)
								}
							}
						}
						// The save button's enabled flag is recomputed only when the year texts
						// change, not on every recomposition.
						val saveEnabled by remember { derivedStateOf { isValidYears() } }
						ZMButton(
							onClick = { onSaveClicked() },
							modifier = Modifier.footerButton(),
							enabled = saveEnabled
						) {
							// A member already in the group gets a save-changes label; otherwise
							// the same button reads as add to item.
							Text(
								stringResource(
									if (this@IxvarioItemUsersEditDetailScreenView.editIxvarioItemUser.addedToGroup) R.string.save_changes
									else R.string.add_to_item
								)
							)
						}
					}
					AnimatedLoaderOverlay(isLoadingOverlay)
				}
				// The dialog is composed only while the handler reports it is showing, so clearing
				// the handler or its flag removes it.
				if (alertHandler?.isShowing == true) {
					alertFromHandler(alertHandler!!)
				}
			}
		}
	}

	@Composable
	private fun AppBarAndStatusBar(modifier: Modifier = Modifier, scrollState: ScrollState, content: @Composable () -> Unit) {
		// derivedStateOf makes the shadow toggle only when the scroll offset crosses zero, not on
		// every scrolled pixel.
		val elevated by remember { derivedStateOf { isScrolled(scrollState) } }
		topAppBar(
			modifier = modifier.partShadow(if (elevated) 1f else 0f),
			title = content,
			navigationIcon = {
				BackButton(onClick = { onBackButtonClicked() })
			},
			backgroundColor = AppTheme.colors.topBar
		)
	}

	private fun isScrolled(scrollState: ScrollState): Boolean {
		return scrollState.value > 0
	}

	private fun computeStartYear(): Int {
		// -1 marks an empty or unparsable field; isValidYears checks the text for blankness before
		// it relies on this value.
		return this.startYearTextValue.text.toIntOrNull() ?: -1
	}

	private fun computeEndYear(): Int {
		return this.endYearTextValue.text.toIntOrNull() ?: -1
	}

	// A filled start year must lie in [1800, 2100); a filled end year needs a valid start year not after it
	private fun isValidYears(): Boolean {
		// A blank start year skips this check, and a filled one must lie in [1800, 2100): "1750"
		// or "2100" disables save, and "1990" passes.
		if (!this.startYearTextValue.text.isBlank()
			&& (1800 > this.startYearInt || this.startYearInt >= 2100)
		) {
			return false
		} else {
			// A filled end year needs a positive start year not after it and must be below 2100:
			// start "" and end "2000" fails because the start parses to -1, start "1990" and end
			// "1985" fails, and start "1990" and end "1995" passes. There is no lower bound on the
			// end year beyond the start year.
			if (!this.endYearTextValue.text.isBlank()) {
				if (this.startYearInt <= 0
					|| this.startYearInt > this.endYearInt
					|| this.endYearInt >= 2100
				) {
					return false
				}
			}

			// Both fields blank, or a valid start year with a blank end year, such as "2000" with
			// "", keeps save enabled.
			return true
		}
	}
}
