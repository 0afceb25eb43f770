/*
 * Shows a Compose form for creating a push message, with a title, a chain of push-target pickers
 * that grows one level at a time, a message capped at 150 characters and an optional news item.
 * The public mutable-state fields hold the form's data. The text fields here and the owning code
 * both write them, and any write recomposes the UI. Taps on back, the pickers and submit go to the
 * owner through callback properties whose defaults do nothing. The submit button is enabled only
 * while isInputValid passes, and the owner sets isLoadingOverlay and alertHandler to show progress
 * and dialogs.
 */
package app.push.create

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import app.main.StringIds
import app.picker.OptionItem
import pushtarget.PushTarget
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.text.input.KeyboardCapitalization
import news.NewsItem
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.alertFromHandler
import app.ui.compose.ZMButton
import app.ui.compose.NavigationBackButton
import app.ui.compose.labeledField
import app.ui.compose.LabeledTextField
import app.ui.compose.LoaderOverlay
import app.ui.compose.MultiSelectInputField
import app.ui.compose.topAppBarAndStatusBar
import app.compose.extensions.footerButton
import ui.theme.provideTheme
import app.core.AlertDialog
import app.core.AppDimens
import app.ui.compose.BackButton

class PushItemCreateScreenView(context: Context, lifecycleOwner: LifecycleOwner) : ComposeHostScreen(context, lifecycleOwner) {
    var isLoadingOverlay by mutableStateOf(false)
    var alertHandler: AlertDialog? by mutableStateOf(null)
    var titleInput by mutableStateOf(TextFieldValue())
    var messageInput by mutableStateOf(TextFieldValue())
    /**
     * Holds the selected target for each filter level, top level first; renderMainContent builds
     * its pickers from this list and isInputValid checks its depth.
     */
    var pushTargetFilterOptions: List<PushTarget> by mutableStateOf(listOf())
    var selectedNewsItem : NewsItem? by mutableStateOf(null)
    var onBackButtonClicked: () -> Unit = {}
    /**
     * Receives the picker label, the selections above the tapped level, the isFirst flag and the
     * tapped level's current selection, which is null for the empty trailing picker.
     */
    var onPushTargetFilterClicked: (String, List<PushTarget>, Boolean, PushTarget?) -> Unit = { _, _, _, _ -> }
    var onNewsPickerClicked: (NewsItem?) -> Unit = {}
    var onSubmitButtonClicked: () -> Unit = {}

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        // The Box draws LoaderOverlay on top of the form, while the alert is composed outside the
        // Box and only while its handler reports isShowing, so a non-null but hidden handler
        // renders nothing.
        composeView.setContent {
            provideTheme {
                Box(modifier = Modifier.fillMaxSize()) {
                    renderContent()
                    LoaderOverlay(isLoadingOverlay)
                }
                if (alertHandler?.isShowing == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    private fun isInputValid() : Boolean {
        for (inputValue in listOf(titleInput, messageInput)) {
            if (inputValue.text.isEmpty()) return false
        }

        // With fewer than two selected levels, the only selection must not require a further level
        val filterOptions = pushTargetFilterOptions
        // An empty list fails here, and so does a single choice with hasSubOptions until a deeper
        // level is picked; a single leaf passes, and two or more selections pass without their
        // last one being checked.
        if (filterOptions.size < 2) {
            val lastOption = filterOptions.lastOrNull()
            if (lastOption == null || lastOption.hasSubOptions) return false
        }

        // All checks for invalidity failed, therefore it must be valid
        return true
    }

    @Composable
    fun renderContent() {
        Column(modifier = Modifier.fillMaxSize()) {
            renderTopBar()
            // weight(1f) gives the scrolling middle whatever height the top and bottom bars leave,
            // and the navigation-bar and IME insets are applied after the padding so the fields
            // stay above the keyboard.
            Column(
                modifier = (
                    (
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = AppDimens.contentPadding, vertical = AppDimens.itemSpacing)
                    ).navigationBarsPadding()
                ).imePadding()
            ) {
                renderMainContent()
            }

            renderBottomBar()
        }
    }

    @Composable
    fun renderTopBar() {
        topAppBarAndStatusBar(
            title = { Text(text = stringResource(id = StringIds.pushCreateTitle)) },
            navigationIcon = {
                BackButton(onClick = { onBackButtonClicked() })
            }
        )
    }

    @Composable
    fun renderMainContent() {
        val pushTargetString = stringResource(StringIds.pushTitleLabel)

        LabeledTextField(
            label = pushTargetString,
            required = true,
            value = titleInput,
            onValueChange = { titleInput = it }
        )

        Spacer(modifier = Modifier.height(AppDimens.itemSpacing))

        // One picker per filter level: the first level, and each level below an option that has sub-options
        for ((i, option) in (pushTargetFilterOptions + null).withIndex()) {
            // Trace with [A (has sub-options), B (none)]: the loop sees A, B and null; at i=0
            // there is no previous level, so getOrNull yields null, the test passes and the
            // default label is used; i=1 follows A and takes A's subOptionsTitle; i=2 follows leaf
            // B and is skipped, so a trailing empty picker appears only when the last selection
            // has sub-options.
            if (pushTargetFilterOptions.getOrNull(i - 1)?.hasSubOptions != false) {
                val previousOption = pushTargetFilterOptions.getOrNull(i - 1)
                val title = previousOption?.subOptionsTitle ?: stringResource(StringIds.pushTargetLabel)
                val isFirst = i <= 1

                // take(i) hands the owner exactly the selections above this level, giving it the
                // path that leads to the tapped picker.
                labeledField(labelText = title, field = {
                    MultiSelectInputField(value = option?.title ?: "", placeholder = stringResource(StringIds.selectPlaceholder), onClick = {
                        onPushTargetFilterClicked(title, pushTargetFilterOptions.take(i), isFirst, option)
                    })
                })

                Spacer(modifier = Modifier.height(AppDimens.itemSpacing))
            }
        }

        LabeledTextField(
            label = stringResource(StringIds.pushMessageLabel),
            required = true,
            value = messageInput,
            onValueChange = { if (it.text.length <= 150) messageInput = it },
            singleLine = false,
            maxLines = 5,
            capitalization = KeyboardCapitalization.Sentences
        )

        Spacer(modifier = Modifier.height(AppDimens.itemSpacing))

        labeledField(labelText = stringResource(StringIds.pushNewsLabel), field = {
            MultiSelectInputField(value = selectedNewsItem?.title ?: "", placeholder = stringResource(StringIds.pushNewsPlaceholder), onClick = {
                onNewsPickerClicked(selectedNewsItem)
            })
        })
    }

    @Composable
    fun renderBottomBar() {
        // derivedStateOf tracks the state that isInputValid reads (title, message and target
        // options), so the enabled flag updates whenever any of them changes, and remember keeps
        // the derived state across recompositions.
        val submitEnabled by remember { derivedStateOf { isInputValid() } }
        ZMButton(modifier = Modifier.footerButton(), onClick = { onSubmitButtonClicked() }, enabled = submitEnabled) {
            Text(text = stringResource(id = StringIds.pushCreateSubmit))
        }
    }
}
