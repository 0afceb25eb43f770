/*
 * Draws an item's edit page as a pull-to-refresh lazy list. The first list item holds the photo,
 * title, description field and save button. When the view model's getIsReadOnly() is true, a
 * members section follows with header buttons, an empty-state item and one row per member. The
 * image picker sheet is composed outside the list. All data is read from view-model getters on
 * each recomposition, and every tap or edit calls a view-model method. Apart from the remembered
 * refresh state, the function keeps no data of its own. Swipe-to-refresh and the members section
 * both follow the same getIsReadOnly() flag.
 */
package ixvario.edit.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.R
import app.compose.extensions.footerButton
import app.core.AppDimens
import app.main.Icons
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellImage
import app.ui.compose.ListCellTitleSubtitleAdminLabel
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.ShowImagePicker
import app.ui.compose.ZMButton
import app.ui.compose.formTextField
import app.ui.compose.labeledField
import coil.compose.AsyncImage
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState
import nl.fentevex.base.screens.textpage.titleRow
import ui.theme.AppTheme

/**
 * The edit page of an ixvario item: its photo (a picked one replaces it once saved), title,
 * description and save button, then its members when managing members is enabled. A member opens
 * its options; the header's buttons explain group admins and add members.
 */
@Composable
fun IxvarioItemEditPageView(viewModel: IxvarioItemViewModel) {
    // Both values are read once per composition. The members list is used for the empty check and
    // for each row's first and last comparisons.
    val item = viewModel.getIxvarioItem()
    val members = viewModel.getMembers()
    // The remembered refresh state takes getIsRefreshing() on each recomposition, so the indicator
    // follows the view model. A pull calls refreshMembers(), and pulling only works while
    // getIsReadOnly() is true.
    SwipeRefresh(
        state = rememberSwipeRefreshState(viewModel.getIsRefreshing()),
        onRefresh = { viewModel.refreshMembers() },
        swipeEnabled = viewModel.getIsReadOnly(),
        indicator = ComposableSingletons.stateContent,
    ) {
        // The scroll state comes from the view model instead of being remembered here. The list's
        // content padding adds the navigation bar insets so the last row can scroll clear of the
        // bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(AppTheme.colors.background),
            state = viewModel.getScrollPosition(),
            contentPadding = WindowInsets.navigationBars.asPaddingValues(),
        ) {
            // Fixed string keys keep the header items distinct from the member rows, which are
            // keyed by member id.
            item(key = "header") {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The placeholder background shows through while the image loads or when there
                    // is none.
                    Box(Modifier.fillMaxWidth().aspectRatio(1.5f).background(AppTheme.colors.imagePlaceholderBackground)) {
                        // A pending photo file wins over the item's saved URL. For example, after
                        // a pick and before saving, the new file is shown; while
                        // getPendingPhotoFile() is null, imageUrl is shown.
                        AsyncImage(
                            model = viewModel.getPendingPhotoFile() ?: item.imageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        IconButton(onClick = { viewModel.startCapture() }, modifier = Modifier.align(Alignment.BottomEnd)) {
                            Icon(painterResource(Icons.edit), stringResource(R.string.ixvario_edit_change_photo), tint = AppTheme.colors.onOverlay)
                        }
                    }
                    Column(Modifier.padding(horizontal = AppDimens.horizontalPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The view model's title is used when it is non-null, and the item's title
                        // otherwise.
                        titleRow(title = viewModel.getTitle() ?: item.title)
                        labeledField(labelText = stringResource(R.string.ixvario_edit_description)) {
                            // The text lives in a state holder returned by getDescription(), which
                            // is read and written through .value. Each change also calls
                            // markPendingSave().
                            formTextField(
                                textFieldValue = viewModel.getDescription().value,
                                onValueChange = {
                                    viewModel.getDescription().value = it
                                    viewModel.markPendingSave()
                                },
                                singleLine = false,
                                minLines = 3,
                            )
                        }
                    }
                    // The list's content padding already adds the navigation bar insets, so the
                    // button skips that padding.
                    ZMButton(onClick = { viewModel.save() }, modifier = Modifier.footerButton(skipNavigationBarsPadding = true)) {
                        ComposableSingletons.buttonContent(this)
                    }
                }
            }
            if (viewModel.getIsReadOnly()) {
                item(key = "members-header") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the section title take the free width, which pushes both
                        // icon buttons to the end of the row.
                        ListSectionHeader(modifier = Modifier.weight(1f), title = stringResource(R.string.ixvario_edit_members))
                        IconButton(onClick = { viewModel.onInfoClicked() }) {
                            Icon(painterResource(Icons.info), null, tint = AppTheme.colors.primary)
                        }
                        IconButton(onClick = { viewModel.onDetailsClicked() }) {
                            Icon(painterResource(Icons.add), stringResource(R.string.ixvario_edit_add_members), tint = AppTheme.colors.primary)
                        }
                    }
                }
                // The empty item only appears when there are no members and no refresh is running.
                // An empty list during a load therefore shows no empty-state item until
                // getIsRefreshing() turns false.
                if (members.isEmpty() && !viewModel.getIsRefreshing()) {
                    item(key = "members-empty", content = ComposableSingletons.itemContent)
                }
                // Rows are keyed by member id, and LazyColumn throws on duplicate keys, so ids
                // must be unique in the list. With a single member, that row gets both the top and
                // bottom shadow.
                items(members, key = { it.id }) { member ->
                    ListCellWithDivider(showTopShadow = member == members.first(), showBottomShadow = member == members.last()) {
                        // The subtitle joins role and userSubtitle with " • " after dropping empty
                        // parts. For example, "Treasurer" and "" give "Treasurer", while
                        // "Treasurer" and "Board" give "Treasurer • Board".
                        DefaultListCell(
                            onClick = { viewModel.onMemberClicked(member) },
                            leading = { DefaultListCellImage(url = member.imageUrl, circle = true) },
                            middleContent = {
                                ListCellTitleSubtitleAdminLabel(
                                    modifier = Modifier.weight(1f),
                                    title = member.displayName,
                                    subtitle = listOf(member.role, member.userSubtitle).filter { it.isNotEmpty() }.joinToString(" • "),
                                    isAdmin = member.isGroupAdmin,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
    // Each picker button first clears the prompt flag, which closes the sheet. Then it launches
    // the camera or requests the photo permission. A press outside only closes the sheet.
    ShowImagePicker(
        visible = viewModel.getNeedsPermissionPrompt(),
        onOutsidePressed = { viewModel.setNeedsPermissionPrompt(false) },
        onCameraPressed = {
            viewModel.setNeedsPermissionPrompt(false)
            viewModel.launchCamera()
        },
        onGalleryPressed = {
            viewModel.setNeedsPermissionPrompt(false)
            viewModel.requestPhotoPermission()
        },
    )
}
