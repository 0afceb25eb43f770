/*
 * Shows a list of members in Compose inside a host screen view, with a top bar holding a back
 * button above a lazy list driven by the injected SectionedListBuilder. Header items are drawn
 * only when the list's first item is a summary marked as following, and selection items become
 * tappable member cells. Taps are handed to two callback properties that the owner assigns after
 * construction. The builder's dialog is composed below the list while it reports itself visible.
 */
package app.calendar.enrolledusers

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.R
import app.ixvario.model.Member
import app.compose.extensions.listContentPadding
import app.ui.compose.NavigationBackButton
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellWithDivider
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellTitleSubtitle
import app.ui.compose.ListSectionHeader
import app.ui.compose.KeyedListAdapter
import app.ui.compose.SectionedListBuilder
import app.ui.compose.ZMLazyList
import app.ui.compose.alertFromHandler
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.AppTheme

class CalendarEnrolledUsersListScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    listViewModel: SectionedListBuilder,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * The click handler reads this property when the tap happens, so a handler assigned after the
     * content is set still takes effect; the default does nothing.
     */
    var onBackButtonClicked: () -> Unit = {}
    /**
     * Receives the Member unwrapped from the tapped row's summary.
     */
    var onUserClicked: (Member) -> Unit = {}

    // Decided by the first item of the list.
    private val sectionHeadersVisible: Boolean by derivedStateOf {
        // An empty list gives false, which hides every section header; a first item whose
        // isFollowing is true shows all of them, whatever later items hold.
        val firstItem = listViewModel.items.firstOrNull()
        firstItem != null && (firstItem as CalendarEnrolledUserSummary).isFollowing
    }

    init {
        // Makes the compose view fill its parent in both directions before setupView receives it.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.MarginLayoutParams.MATCH_PARENT,
            ViewGroup.MarginLayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.setContent {
            provideTheme {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    topAppBarAndStatusBar(
                        title = { Text(text = stringResource(R.string.enrolled_users_calendar_title)) },
                        navigationIcon = { NavigationBackButton(onClick = { onBackButtonClicked() }) },
                    )

                    ZMLazyList(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(AppTheme.colors.background),
                        contentPadding = listContentPadding(),
                        viewModel = listViewModel,
                        itemsViews = {
                        items(listViewModel.items2) { item ->
                            when (item) {
                                is KeyedListAdapter.HeaderItem -> {
                                    // When headers are hidden, the header item stays in the list
                                    // but emits no UI, so section boundaries and the first/last
                                    // flags of rows are unchanged.
                                    if (sectionHeadersVisible) {
                                        ListSectionHeader(title = item.title)
                                    }
                                }
                                is KeyedListAdapter.SelectionItem -> {
                                    // The list value is a CalendarEnrolledUserSummary wrapper, and
                                    // its userSummary supplies the image, title, subtitle and the
                                    // Member passed to onUserClicked.
                                    val user = (item.value as CalendarEnrolledUserSummary).userSummary
                                    // Shadows follow the row's place in its section, so a section
                                    // with one row shows both the top and the bottom shadow.
                                    ListCellWithDivider(showTopShadow = item.isFirstInSection, showBottomShadow = item.isLastInSection) {
                                        DefaultListCell(
                                            onClick = { onUserClicked(user) },
                                            leading = { DefaultListCellImage(url = user.imageUrl, circle = true) },
                                            middleContent = {
                                                DefaultListCellTitleSubtitle(
                                                    modifier = Modifier.weight(1f),
                                                    title = user.displayName,
                                                    subtitle = user.subtitle,
                                                )
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    })

                    // A null dialog counts as hidden, and the alert is composed after the list in
                    // the Column.
                    if (listViewModel.dialog?.isVisible == true) {
                        alertFromHandler(listViewModel.dialog!!)
                    }
                }
            }
        }
    }
}
