/*
 * Renders a group's detail page as a pull-to-refresh lazy list: a header item built from the view
 * model's group, then the member list with an admin-only action beneath it. Content first composes
 * any visible dialog, then wraps the list in swipeRefreshLayout, whose refreshing flag and pull
 * callback both go to the view model. All data and actions come from GroupDetailViewModel on each
 * composition. The view itself keeps only the list's scroll state.
 */
package app.splitbill.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.main.StringIds
import app.screens.base.CheckInPageContent
import app.ui.compose.TextWithUrlDetection
import app.ui.compose.alertFromHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.swipeRefreshLayout
import nl.fentevex.base.screens.textpage.titleHeaderLayout
import nl.fentevex.base.screens.textpage.titleRow
import splitbill.splitBillGroupMembersList
import ui.theme.AppTheme

class SplitBillGroupDetailInformationPageView(
    val viewModel: GroupDetailViewModel
) : CheckInPageContent {
    
    @Composable
    override fun Content() {
        handleAlert()
        
        // Remembered so the scroll position survives recompositions, such as those caused when a
        // reload changes the view model's data.
        val listState = rememberLazyListState()
        
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            swipeRefreshLayout(
                modifier = Modifier.fillMaxSize(),
                refreshing = viewModel.isLoading(),
                onRefreshPulled = { viewModel.reload() }
            ) {
                renderLazyList(Modifier.fillMaxSize(), listState)
            }
        }
    }
    
    @Composable
    private fun handleAlert() {
        // The alert is composed only while a dialog exists and is marked visible. Once isVisible
        // turns false, the next recomposition drops the alert.
        if (viewModel.dialog != null && viewModel.dialog?.isVisible == true) {
            viewModel.dialog?.let { dialogData ->
                alertFromHandler(dialogData)
            }
        }
    }
    
    @Composable
    private fun renderLazyList(modifier: Modifier, listState: LazyListState) {
        LazyColumn(
            modifier = modifier,
            state = listState,
            contentPadding = PaddingValues(bottom = AppDimens.bottom + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
            verticalArrangement = Arrangement.Top
        ) {
            // Added before the members so the header sits at the top. While group is null, no
            // header item is emitted at all.
            addHeaderItem(this)
            
            splitBillGroupMembersList(
                group = viewModel.group,
                onUserClicked = viewModel::navigateToUserProfile,
                content = {
                    // Only group admins get this action below the member list
                    if (viewModel.group?.isAdmin == true) {
                        // Admins always see this text. When hasItems() is false, it is not
                        // clickable and is drawn in onSurface at 40% alpha instead of primary. The
                        // semantics role lets accessibility services announce it as a button.
                        Text(
                            modifier = Modifier
                                .semantics { role = Role.Button }
                                .clickable(enabled = viewModel.hasItems(), onClick = viewModel::navigateToGroupDetails)
                                .padding(vertical = 4.dp),
                            text = stringResource(StringIds.groupDetailsAction),
                            color = if (viewModel.hasItems()) AppTheme.colors.primary else AppTheme.colors.onSurface.copy(alpha = 0.4f),
                            fontWeight = FontWeight.Bold,
                            style = AppTheme.typography.label
                        )
                    }
                }
            )
        }
    }
    
    /**
     * Emits the header as a single item under the fixed key "header", which gives it a stable
     * identity in the lazy list. Nothing is added while the group is null.
     */
    private fun addHeaderItem(scope: LazyListScope) {
        viewModel.group?.let { group ->
            scope.item(key = "header") {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The image is skipped when imageUrl is null or empty. An empty imageUrls list
                    // means only the single URL is passed.
                    if (!group.imageUrl.isNullOrEmpty()) {
                        imageHeader(imageUrl = group.imageUrl, imageUrls = emptyList())
                    }
                    
                    titleHeaderLayout(
                        modifier = Modifier.fillMaxWidth(),
                        indicator = true,
                        titleRow = {
                            titleRow(title = group.title)
                        }
                    )
                    
                    // An empty description adds nothing, so a group with no description leaves no
                    // gap under the title.
                    if (group.description.isNotEmpty()) {
                        TextWithUrlDetection(
                            text = group.description,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = AppDimens.horizontal())
                                .padding(top = 5.dp, bottom = AppDimens.bottom()),
                            style = AppTheme.typography.body
                        )
                    }
                }
            }
        }
    }
}
