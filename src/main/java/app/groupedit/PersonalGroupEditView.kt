/*
 * Renders the personal group edit screen: a scrolling form with one multi-select field per linked
 * item type, an info text whose link opens a mail to the groups contact, and a save button below
 * the form. Each field shows the selected items of its type as a comma-separated list and, when
 * its type is editable, hands those items to the controller's editor on click. The controller
 * supplies the linked types, the selection and the refresh flag, and it receives the open-editor
 * and save actions.
 */
package app.groupedit

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.compose.extensions.annotatedTextWithLink
import app.compose.extensions.capitalizeFirst
import app.compose.extensions.footerButton
import app.compose.extensions.hasLinkValue
import app.compose.extensions.paddingBottomImeComparedToWindow
import app.core.AppConfig
import app.core.AppDimens
import app.core.UserRole
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.AnnotatedLinkText
import app.ui.compose.ZMButton
import app.ui.compose.MultiSelectInputField
import app.util.IntentUtils

/**
 * Alumni get the same form as members; this wrapper only forwards to it.
 */
@Composable
private fun GroupsFormSectionAlumnus(modifier: Modifier = Modifier, viewModel: PersonalGroupsController) {
    GroupsFormSectionMember(modifier, viewModel)
}

@Composable
private fun GroupsFormSectionMember(modifier: Modifier = Modifier, viewModel: PersonalGroupsController) {
    val padH = AppDimens.horizontalPadding
    val padV = AppDimens.verticalPadding

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.colors.background)
            .padding(horizontal = padH, vertical = padV),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // One field is shown per linked item type. The derived states are remembered by position
        // in the loop and recompute when snapshot state read inside them changes. With selected
        // items of types A, A and B, the field for A gets two items and a value like "X, Y".
        viewModel.linkedItems.forEach { itemType ->
            val itemsInGroup by remember { derivedStateOf { viewModel.selectedItems.filter { i -> i.type.id == itemType.id } } }
            val selectedNames by remember { derivedStateOf { itemsInGroup.joinToString(", ") { i -> i.displayTitle } } }
            // editable is nullable, so null counts as not editable: the field is disabled, and the
            // click handler checks the same condition again before opening the editor.
            val isSelected = itemType.editable == true
            MultiSelectInputField(
                label = itemType.name.capitalizeFirst(),
                value = selectedNames,
                enabled = isSelected,
                onClick = {
                    if (itemType.editable == true) {
                        // Hands the controller the items of this type that are selected now, so
                        // the editor can start from them.
                        viewModel.openEditor(itemType, itemsInGroup)
                    }
                },
                placeholder = stringResource(StringIds.selectPlaceholder)
            )
        }
    }

    // Bottom spacing
    Spacer(Modifier.height(AppDimens.verticalPadding))
}

@Composable
fun PersonalGroupEditView(modifier: Modifier = Modifier, viewModel: PersonalGroupsController) {
    // The whole screen, footer included, is visible only while isRefreshing is true, and it fades
    // in and out as that flag changes.
    AnimatedVisibility(
        visible = viewModel.isRefreshing,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {

        // Read here in composition because the link click lambda below runs outside composition
        // and cannot read LocalContext.
        val context = LocalContext.current
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // weight(1f) gives the scrolling area all the height left after the footer button,
            // which keeps the button at the bottom.
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(1f)
                    .background(AppTheme.colors.background)
                    .paddingBottomImeComparedToWindow()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (UserRole.getCurrentRole() == UserRole.Alumnus) {
                    GroupsFormSectionAlumnus(viewModel = viewModel)
                } else {
                    GroupsFormSectionMember(viewModel = viewModel)
                }

                // Built once per composition and shared by canOpenLink and openLink, so the
                // character index they receive is checked against the same link annotations.
                val text = buildAnnotatedString {
                    annotatedTextWithLink(StringIds.editInfoText, StringIds.editInfoLink)
                }

                AnnotatedLinkText(
                    text = text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = AppDimens.horizontalPadding)
                        .padding(bottom = AppDimens.verticalPadding),
                    style = AppTheme.typography.body.copy(
                        textAlign = TextAlign.Center,
                    ),
                    canOpenLink = { text.hasLinkValue(it) },
                    openLink = { index ->
                        if (text.hasLinkValue(index)) {
                            // Clicks outside the link annotation do nothing. Only the link opens
                            // a mail to the configured groups contact.
                            IntentUtils.startIntent(context, IntentUtils.createViewIntent("mailto:" + AppConfig.currentUserSettings.profileConfig.editGroupsContactEmail))
                        }
                    }
                )
            }

            // The save button appears only when the controller reports linked items, and it calls
            // confirmAndSave on click.
            if (viewModel.hasLinkedItems) {
                ZMButton(
                    onClick = viewModel::confirmAndSave,
                    content = {
                        Text(stringResource(StringIds.saveButton))
                    },
                    modifier = Modifier.footerButton()
                )
            }
        }
    }
}
