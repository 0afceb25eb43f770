/*
 * Shows a full-screen Compose screen inside a host view. It has a top bar, an optional menu
 * button, a scrollable list of choice options each paired with a stepper, and a Save button pinned
 * at the bottom. The caller fills the observable `items` and `title` and assigns the three click
 * callbacks. Stepper changes are written straight into each option's `attachedData`, so those
 * objects hold the chosen counts when Save is clicked. Whether the menu button appears and whether
 * the status bar shows are both fixed at construction from the menu field.
 */
package app.formmenu

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.LifecycleOwner
import app.R
import app.compose.extensions.VerticalAlignment
import app.compose.extensions.conditional
import app.compose.extensions.paddingBottomImeComparedToWindow
import app.compose.extensions.directionalShadow
import app.compose.extensions.footerButton
import app.core.AppDimens
import app.form.FormField
import app.forms.StepperView
import app.ui.compose.EmptyText
import app.ui.compose.ZMButton
import app.ui.compose.backButton
import app.ui.compose.partShadow
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme
import ui.theme.BaseTheme

/**
 * Every piece of UI state lives in this object's observable fields, and the composables below read
 * them directly.
 */
class FormMenuScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val menuField: FormField.FieldKind.MenuFieldKind
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Reads and changes to this snapshot list trigger recomposition of the list and the empty
     * state; option ids must be unique, because LazyColumn rejects duplicate keys.
     */
    var items = mutableStateListOf<FormField.ChoiceOption>()

    /**
     * Setting this from outside recomposes the top bar text.
     */
    var title by mutableStateOf("")

    /**
     * Computed once from `menuUrl`, so null or "" gives false and any later change to the field is
     * not seen; it controls both the menu button and the status bar.
     */
    private val hasTitle = menuField.menuUrl.isNullOrEmpty().not()

    /**
     * All three callbacks default to no-ops, so clicks do nothing until the host assigns them.
     */
    var onBackButtonClicked = {}
    var onMenuButtonClicked = {}
    var onSaveClicked = {}

    init {
        // Makes the compose view fill its parent in both directions.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)
        composeView.setContent {
            BaseTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    renderAppTopBar()
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(color = AppTheme.colors.background)
                    ) {
                        renderContent()
                    }
                }
            }
        }
    }

    @Composable
    private fun renderAppTopBar() {
        // The status bar is hidden exactly when the menu button is shown.
        topAppBarAndStatusBar(
            title = { Text(title) },
            navigationIcon = {
                backButton {
                    onBackButtonClicked()
                }
            },
            statusBarVisible = !hasTitle
        )
    }

    @Composable
    private fun renderContent() {
        Column(Modifier.fillMaxSize()) {
            renderMenuButton()
            // Weight 1 makes this box take all height left between the menu button and the Save
            // button, which keeps Save at the bottom however long the list is.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .paddingBottomImeComparedToWindow()
            ) {
                // The list and the empty message share one Box; when `items` is empty the list has
                // no rows and only the centred message is seen.
                renderLazyList()
                renderEmptyState()
            }
            // Nothing is collected here; the counts are already stored in each option's
            // `attachedData` by the steppers.
            ZMButton(
                onClick = {
                    onSaveClicked()
                },
                modifier = Modifier.footerButton(),
            ) {
                Text(stringResource(R.string.save))
            }
        }
    }

    @Composable
    private fun renderEmptyState() {
        if (items.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                EmptyText(
                    modifier = Modifier.fillMaxWidth(),
                    stringResource(id = R.string.no_data)
                )
            }
        }
    }

    @Composable
    private fun renderLazyList() {
        // Keeps the scroll position across recompositions.
        val listState = rememberLazyListState()
        LazyColumn(
            Modifier.fillMaxSize(),
            listState,
        ) {
            // Keying by id keeps each row's remembered state with its option when items are
            // inserted, removed or reordered.
            items(items, key = { it.id }) { cell ->
                renderLazyCell(cell)
            }
        }
    }

    @Composable
    private fun renderLazyCell(cell: FormField.ChoiceOption) {
        // With no keys on `remember`, this flag is fixed when the row first composes and stays as
        // long as that key remains in the list.
        val isFirst =
            remember { cell == items.firstOrNull() }
        // The stepper starts from `attachedData` only when it is an Int; null or any other type,
        // such as the String "3", starts at 0.
        val value = remember { mutableStateOf(cell.attachedData as? Int ?: 0) }
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    // The first cell gets the bottom edge and no divider below it
                    .conditional(isFirst) { directionalShadow(VerticalAlignment.BOTTOM) }
                    .background(Color.White)
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    cell.label,
                    modifier = Modifier.weight(1f),
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.typography.body,
                )
                // Updating the local state redraws the stepper, and writing `attachedData` stores
                // the count on the option object itself.
                Box(Modifier.weight(1f)) { StepperView(value = value.value,
                    onValueChanged = {
                        value.value = it
                        cell.attachedData = it
                    }
                ) }
            }
            // Each divider is indented by the horizontal padding, so it lines up with the label
            // text.
            if (!isFirst) Divider(
                color = AppTheme.colors.grey200,
                startIndent = AppDimens.horizontalPadding,
            );
        }
    }

    @Composable
    private fun renderMenuButton() {
        // Rendered only when `hasTitle` is true, so the column then starts directly with the list.
        if (hasTitle)
            Box(
                Modifier
                    .zIndex(9999f)
                    .partShadow(1f)
                    .background(AppTheme.colors.surface)
                    .background(AppTheme.colors.surfaceOverlay)
                    .padding(horizontal = AppDimens.horizontalPadding, vertical = 14.dp),
            ) {
                ZMButton(
                    onClick = {
                        onMenuButtonClicked()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        backgroundColor = AppTheme.colors.primary,
                        contentColor = AppTheme.colors.surface,
                        disabledBackgroundColor = AppTheme.colors.primary,
                        disabledContentColor = AppTheme.colors.surface,
                    ),
                ) {
                    Text(
                        menuField.menuButtonTitle ?: stringResource(R.string.form_menu_button),
                        modifier = Modifier.weight(1f),
                        textAlign = TextAlign.Start,
                    )
                    Spacer(Modifier.width(10.dp))
                    Image(
                        painterResource(R.drawable.ic_chevron_right),
                        contentDescription = null,
                        colorFilter = ColorFilter.tint(LocalContentColor.current),
                    )
                }
            }
    }

}
