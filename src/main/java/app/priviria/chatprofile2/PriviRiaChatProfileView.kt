/*
 * Draws the chat profile page with pull-to-refresh. A scrolling column shows the header card, a
 * personal info section and a groups section, all read from the page, with the refresh indicator
 * and any visible alert overlay drawn over it. Because the page keeps its profile, fields and
 * overlay in Compose state, changing them redraws this content, and pulling calls the page's
 * onRefresh.
 */
package app.priviria.chatprofile2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.core.AppDimens
import app.main.StringIds
import app.member.MemberDetailGroupsSection
import app.member.MemberDetailCardHeader
import app.member.PersonalInfoCell
import app.member.PersonalInfoItem
import app.member.PersonalInfoSection
import app.member.SocialNetworkLink
import app.screens.base.CheckInPageContent
import app.ui.compose.UserHeaderCard
import app.ui.compose.alertFromHandler
import app.ui.compose.verticalSpacer
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import app.compose.extensions.conditional

class PriviRiaChatProfileView(
    private val page: PriviRiaChatProfilePage
) : CheckInPageContent {

    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    override fun Content() {
        val context = LocalContext.current
        val isRefreshing = page.isLoading()
        // The pull state shows the spinner while page.isLoading() is true and calls the page's
        // onRefresh when the user pulls far enough.
        val state = rememberPullRefreshState(isRefreshing, page::onRefresh)
        Box(modifier = Modifier
            .fillMaxSize()
            .pullRefresh(state)) {

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = AppDimens.PADDING_SMALL_LIGHT).imePadding().navigationBarsPadding()
            ) {

                // With no profile loaded, only the refresh indicator and any overlay are drawn.
                page.getProfile()?.let { profile ->
                    UserHeaderCard(
                        imageUrl = profile.imageUrl,
                        name = profile.displayName,
                        subtitle = profile.subtitle,
                        onImageClick = page::onProfilePictureClicked
                    )

                    // Rebuilt only when the profile or the field list changes. Items whose value
                    // is null or empty are dropped, so they never show as blank rows.
                    val personalItems = (remember(profile, page.getFields()) {
                        PersonalInfoItem.buildFields(context, null, profile, page.getFields()).filter {
                            it.value?.isNotEmpty() == true }
                    })
                    // Links with an empty url are dropped; keyed on the profile alone because the
                    // links are built without the field list.
                    val socialItems = remember(profile) {
                        SocialNetworkLink.buildLinks(profile).filter { it.url.isNotEmpty() }
                    }
                    // True when at least one personal item or social link remains; for example,
                    // zero items and one link still shows the section. The groups header below
                    // also uses this flag to decide its top padding.
                    val paddingItems = personalItems.isNotEmpty() || socialItems.isNotEmpty()
                    if(paddingItems) {
                        MemberDetailCardHeader(
                            title = stringResource(StringIds.personalInfoTitle),
                            active = false, modifier = Modifier.padding(top = AppDimens.verticalPadding)
                        )

                        PersonalInfoSection(
                            personalInfoItems = personalItems,
                            socialNetworkLinks = socialItems,
                            showDivider = true,
                            onSocialNetworkLinkClicked = { },
                            personalInfoCell = {
                                PersonalInfoCell(
                                    user = profile,
                                    label = it.label,
                                    title = it.value ?: AnnotatedString(""),
                                    member = profile,
                                    onClick = null
                                )
                            },
                        )
                        // When this section is the last content, this spacer plus the column's
                        // bottom padding of PADDING_SMALL_LIGHT adds up to exactly 40dp.
                        verticalSpacer(40.dp - AppDimens.PADDING_SMALL_LIGHT)
                    }

                    // The groups section depends only on the profile's ixvario items, whether or
                    // not the personal section above was shown.
                    if(profile.ixvarioItems.isNotEmpty()) {
                        // Only pad the header when no personal info section is shown above it
                        MemberDetailCardHeader(
                            title = stringResource(StringIds.detailGroupsTitle),
                            active = false, modifier = Modifier.conditional(!paddingItems) { padding(top = AppDimens.verticalPadding) }
                        )
                        MemberDetailGroupsSection(
                            user = profile
                        )
                    }
                }
            }

            PullRefreshIndicator(
                refreshing = isRefreshing,
                state = state
            )
        }

        // Drawn after the Box and only while the stored overlay reports itself visible; a null
        // overlay shows nothing.
        page.getOverlay()?.let { overlay ->
            if(overlay.isVisible()) {
                alertFromHandler(overlay)
            }
        }
    }
}
