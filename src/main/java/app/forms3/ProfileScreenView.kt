/*
 * Turns the member detail layout into the signed-in user's own profile by overriding its render
 * hooks and its flags. Every user action leaves through the callback properties, which do nothing
 * by default, so the owning screen must assign them for the buttons to have any effect. The top
 * bar shows a back button, a notifications button or no icon, and takes the primary colour once
 * the content scrolls. The top sections and the delete button are built from
 * AppConfig.currentUserSettings.profileConfig when they are composed.
 */
package app.forms3

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleOwner
import app.R
import app.compose.extensions.clickableDefaults
import app.config.ProfileConfig
import app.core.AppConfig
import app.core.AppDimens
import app.ixvario.model.Member
import app.main.StringIds
import app.member.MemberDetailCardHeaderContent
import app.member.MemberDetailScreenView
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellImage
import app.ui.compose.DefaultListCellTitleSubtitle
import app.ui.compose.ListCellWithDivider
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationManagerButtonIfNeeded
import app.ui.compose.NavigationSearchButton
import app.ui.compose.TopAppBarNotificationsButton
import app.ui.compose.ZMButton
import app.ui.compose.topAppBarAndStatusBar
import ui.theme.AppTheme

/**
 * The signed-in user's own profile: the member detail layout with buttons to edit the personal
 * data and the groups, the configured top-section options, the followed users, and logout and
 * (when the config allows it) delete account at the bottom.
 */
class ProfileScreenView(context: Context, lifecycleOwner: LifecycleOwner) : MemberDetailScreenView(context, lifecycleOwner) {

    /**
     * Compose state, so setting it recomposes the top bar with a back button.
     */
    var showBackButton by mutableStateOf(false)

    /**
     * Both flags are fixed to true for this view; the base class reads them.
     */
    override val showAfterHeaderSections = true
    override val isOwnProfile = true

    /**
     * Each callback is a no-op until the owning screen replaces it.
     */
    var onNotificationsActionClicked: () -> Unit = {}
    var onSearchActionClicked: () -> Unit = {}
    var onManagerActionClicked: () -> Unit = {}
    var onEditPersonalDataButtonClicked: () -> Unit = {}
    var onEditPersonalGroupsButtonClicked: () -> Unit = {}
    var onTopSectionOptionClicked: (ProfileConfig.TopSectionConfig.Option) -> Unit = {}
    var onUserClicked: (Member) -> Unit = {}
    var onLogoutButtonClicked: () -> Unit = {}
    var onDeleteAccountButtonClicked: () -> Unit = {}

    @Composable
    override fun renderAppBarAndStatusBar(modifier: Modifier, scrollState: ScrollState) {
        // While the scroll position is 0, the bar is transparent and the status bar is hidden.
        // Scrolling by any amount makes the bar primary-coloured and shows the status bar.
        topAppBarAndStatusBar(
            modifier = modifier,
            title = ProfileScreenComposables.profileTitleComposable,
            navigationIcon = when {
                // The back button takes precedence over notifications; with neither, the bar has
                // no navigation icon.
                showBackButton -> ({ NavigationBackButton { onBackButtonClicked() } })
                AppConfig.isNotificationsEnabled() -> ({ TopAppBarNotificationsButton { onNotificationsActionClicked() } })
                else -> null
            },
            actions = {
                NavigationSearchButton { onSearchActionClicked() }
                NavigationManagerButtonIfNeeded { onManagerActionClicked() }
            },
            backgroundColor = if (scrollState.value > 0) AppTheme.colors.primary else Color.Transparent,
            statusBarVisible = scrollState.value > 0
        )
    }

    @Composable
    override fun renderAfterHeaderSections() {
        // Two evenly spaced tappable items on a primary-coloured band: the first edits the
        // personal data, the second edits the groups.
        Row(
            Modifier.fillMaxWidth().background(AppTheme.colors.primary).padding(vertical = AppDimens.verticalPadding),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            Column(Modifier.clickableDefaults { onEditPersonalDataButtonClicked() }.padding(AppDimens.PADDING_SMALL_LIGHT), horizontalAlignment = Alignment.CenterHorizontally) {
                ProfileScreenComposables.profileIconTextComposable()
            }
            Column(Modifier.clickableDefaults { onEditPersonalGroupsButtonClicked() }.padding(AppDimens.PADDING_SMALL_LIGHT), horizontalAlignment = Alignment.CenterHorizontally) {
                ProfileScreenComposables.profileSubtitleComposable()
            }
        }
        // One header per configured top section, then one cell per option in that section.
        // ProfileTopSectionHandler's shared instance draws each cell's trailing item.
        AppConfig.currentUserSettings.profileConfig.topSections.forEach { section ->
            MemberDetailCardHeaderContent(title = section.title)
            section.options.forEach { option ->
                ListCellWithDivider(showTopShadow = false, showBottomShadow = false) {
                    DefaultListCell(
                        onClick = { onTopSectionOptionClicked(option) },
                        leading = null,
                        middleContent = { DefaultListCellTitleSubtitle(title = option.title) },
                        trailing = { ProfileTopSectionHandler.getInstance().renderListCellRightItem(option) }
                    )
                }
            }
        }
    }

    @Composable
    override fun renderConnectionsHeader() {
        // Tapping the connections header opens the same groups editing as the second band item.
        MemberDetailCardHeaderContent(
            title = stringResource(R.string.connections_with_title),
            showIcon = true,
            clickListener = { onEditPersonalGroupsButtonClicked() }
        )
    }

    @Composable
    override fun renderFollowedUsersSection() {
        val following = user?.following.orEmpty()
        // Without a user, or when the user follows nobody, neither the header nor any cells are
        // drawn.
        if (following.isEmpty()) return
        MemberDetailCardHeaderContent(title = stringResource(StringIds.following))
        following.forEach { member ->
            ListCellWithDivider(showTopShadow = false, showBottomShadow = false) {
                DefaultListCell(
                    onClick = { onUserClicked(member) },
                    leading = { DefaultListCellImage(url = member.imageUrl, circle = true) },
                    middleContent = { DefaultListCellTitleSubtitle(title = member.displayName, subtitle = member.subtitle) }
                )
            }
        }
    }

    @Composable
    override fun ColumnScope.renderFooterSection() {
        // One modifier for both footer buttons: full width, with horizontal padding and a small
        // gap above each button.
        val buttonModifier = Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontalPadding).padding(top = AppDimens.verticalSpacing)
        ZMButton(onClick = { onLogoutButtonClicked() }, modifier = buttonModifier) {
            Text(stringResource(R.string.logout))
        }
        // The delete account button appears only when the profile config allows it, and it uses
        // the destructive colours.
        if (AppConfig.currentUserSettings.profileConfig.showDeleteAccountButton) {
            ZMButton(
                onClick = { onDeleteAccountButtonClicked() },
                modifier = buttonModifier,
                colors = ButtonDefaults.buttonColors(backgroundColor = AppTheme.colors.destructive, contentColor = AppTheme.colors.onDestructive)
            ) {
                Text(stringResource(R.string.delete_account))
            }
        }
    }
}
