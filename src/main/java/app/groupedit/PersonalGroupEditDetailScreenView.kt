/*
 * Lets the user enter an optional year range for an item and calls the owner's callbacks on back,
 * save and remove. Two text-field states hold the raw input, and derived integer states parse that
 * input for validation. Edits reach the fields only through digit-only filters. The footer button
 * is enabled only while the range validates. The owner assigns the callback properties and may set
 * an alert handler after construction, and both are read when a click happens or the UI
 * recomposes.
 */
package app.groupedit

import ui.theme.provideTheme
import ixvario.screen.IxvarioItem
import android.content.Context
import android.text.TextUtils
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.ui.compose.LabeledTextField
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.NavigationBackButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.topAppBarAndStatusBar
import app.compose.extensions.footerButton
import app.compose.extensions.paddingBottomImeComparedToWindow
import app.core.AlertHandler
import app.core.AppDimens
import app.main.StringIds
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import app.ui.compose.backButton
import ui.theme.BaseTheme

class PersonalGroupEditDetailScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val ixvarioItem: IxvarioItem,
    private val editMode: Boolean
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Compose state, so assigning these (for example to prefill existing years) recomposes the
     * fields and the derived year values.
     */
    var startYearTextValue: TextFieldValue by mutableStateOf(TextFieldValue(""))
    var endYearTextValue: TextFieldValue by mutableStateOf(TextFieldValue(""))
    /**
     * Mutable state, so setting or clearing the handler recomposes the content. The alert is drawn
     * only while it is non-null and isVisible.
     */
    var alertHandler: AlertHandler? by mutableStateOf(null)
    /**
     * Re-parsed whenever the text changes. An empty entry gives -1, and so does a digit run too
     * large for Int, such as "99999999999".
     */
    val startYearInt by derivedStateOf { startYearTextValue.text.parseStartYear() }
    val endYearInt by derivedStateOf { endYearTextValue.text.parseEndYear() }

    /**
     * No-op defaults keep clicks harmless until the owner assigns real handlers.
     */
    var onBackButtonClicked: () -> Unit = ::emptyBackAction
    var onSaveClicked: () -> Unit = ::emptySaveAction
    var removeLinkClicked: () -> Unit = ::emptyRemoveAction

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            BaseTheme {
                clearFocusIfKeyboardCloses()
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    AppBarAndStatusBar(title = {
                        Text(ixvarioItem.title)
                    })
                    // weight(1f) gives this scrollable column the height left over after the app
                    // bar and footer button, which keeps the button pinned at the bottom.
                    Column(
                        modifier = Modifier
                            .fillMaxSize().weight(1f)
                            .background(color = AppTheme.colors.background)
                            .paddingBottomImeComparedToWindow()
                            .verticalScroll(rememberScrollState())
                            .padding(AppDimens.horizontalPadding, AppDimens.verticalPadding)
                    ) {
                        Text(
                            stringResource(StringIds.yearsHeader),
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(20.dp))
                        // Every edit goes through updateStartYear, which drops non-digit input.
                        // The hint decoration receives the current text so it can choose between
                        // showing the hint and the entered value.
                        LabeledTextField(
                            label = stringResource(StringIds.startYearLabel),
                            value = startYearTextValue,
                            onValueChange = ::updateStartYear,
                            keyboardType = KeyboardType.Number,
                            content = { innerTextField ->
                                renderHintDecoration(
                                    value = startYearTextValue.text,
                                    hint = stringResource(StringIds.startYearHint),
                                    innerTextField = innerTextField
                                )
                            }
                        )
                        Spacer(Modifier.height(20.dp))
                        LabeledTextField(
                            label = stringResource(StringIds.endYearLabel),
                            value = endYearTextValue,
                            onValueChange = ::updateEndYear,
                            keyboardType = KeyboardType.Number,
                            content = { innerTextField ->
                                renderHintDecoration(
                                    value = endYearTextValue.text,
                                    hint = stringResource(StringIds.endYearHint),
                                    innerTextField = innerTextField
                                )
                            }
                        )
                        // The remove link exists only when editing an existing entry.
                        if (editMode) {
                            Spacer(Modifier.height(20.dp))
                            Text(
                                stringResource(StringIds.removeLink),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = ::invokeRemoveLink)
                                    .padding(10.dp),
                                color = AppTheme.colors.link,
                                textDecoration = TextDecoration.Underline,
                                textAlign = TextAlign.Center
                            )
                        }
                    }

                    // Remembered so the derived state survives recomposition. It re-evaluates
                    // isValidYearRange whenever the start or end text it reads changes.
                    val isSaveEnabledState by remember { derivedStateOf { isValidYearRange() } }
                    ZMButton(
                        onClick = ::invokeSave,
                        modifier = Modifier.footerButton(),
                        enabled = isSaveEnabledState,
                        content = {
                            Text(
                                stringResource(
                                    if (editMode) StringIds.buttonEditMode else StringIds.buttonCreateMode
                                )
                            )
                        }
                    )
                }
                // Placed after the main column inside the theme, and shown only for a visible
                // handler.
                alertHandler?.takeIf { it.isVisible }?.let { handler ->
                    alertFromHandler(handler)
                }
            }
        }
    }


    @Composable
    private fun AppBarAndStatusBar(
        modifier: Modifier = Modifier,
        title: @Composable () -> Unit
    ) {
        topAppBarAndStatusBar(
            modifier = modifier,
            title = title,
            navigationIcon = {
                backButton {
                    // Reads the property at click time, so a handler assigned after composition is
                    // still the one called.
                    onBackButtonClicked()
                }
            },
        )
    }

    private fun emptyBackAction() = Unit
    private fun emptySaveAction() = Unit
    private fun emptyRemoveAction() = Unit

    /**
     * Passed as a function reference so each click reads the current onSaveClicked. Passing the
     * lambda itself would capture whatever value it held at composition, and later reassignment
     * would not recompose.
     */
    private fun invokeSave() {
        onSaveClicked()
    }

    private fun invokeRemoveLink() {
        removeLinkClicked()
    }

    private fun updateStartYear(year: TextFieldValue) {
        // isDigitsOnly returns true for an empty string, so clearing the field is allowed. Any
        // text with a sign, dot or space is ignored, which leaves the previous value and cursor
        // unchanged.
        if (TextUtils.isDigitsOnly(year.text)) {
            startYearTextValue = year
        }
    }

    private fun updateEndYear(year: TextFieldValue) {
        if (TextUtils.isDigitsOnly(year.text)) {
            endYearTextValue = year
        }
    }

    /**
     * Both fields blank gives true. "1990" with a blank end gives true. A blank start with end
     * "2000" gives false, because the start parses to -1. Start "2005" with end "2000" gives
     * false. Start "1799" gives false. Start "1900" with end "2100" gives false. The end year has
     * no separate lower bound; it is held at or above 1800 only because it must not be less than a
     * start year that already passed the first check.
     */
    private fun isValidYearRange(): Boolean {
        // if start year is not blank, it must lie in 1800..2099
        if (!startYearTextValue.text.isBlank()) {
            if ((startYearInt < 1800) || (startYearInt >= 2100)) {
                return false
            }
        }
        // if end year is not blank, a positive start year is required and the end year must lie in startYear..2099
        if (!endYearTextValue.text.isBlank()) {
            if (startYearInt <= 0) {
                return false
            }
            if ((startYearInt > endYearInt) || (endYearInt >= 2100)) {
                return false
            }
        }
        return true
    }

    /**
     * Falls back to -1, which is below every valid year, so validation fails whenever the end
     * field is filled.
     */
    private fun String.parseStartYear(): Int {
        return toIntOrNull() ?: -1
    }

    /**
     * Same parsing as the start year. The -1 fallback only matters when the end field is
     * non-blank, and there it is always less than a valid start year, so the range is rejected.
     */
    private fun String.parseEndYear(): Int {
        return toIntOrNull() ?: -1
    }
}
