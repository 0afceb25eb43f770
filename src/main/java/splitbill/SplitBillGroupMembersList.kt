/*
 * Renders a split-bill group's members as four lazy-list items: participants, invited, left and
 * rejected users, each under its own header. splitBillGroupMembersList adds the items to a
 * LazyListScope and hands each member list to MembersSection. MembersSection draws nothing for an
 * empty list, so a header appears only when its list has members. Every row reports taps through
 * the same onUserClicked callback, and the optional header content is passed only to the
 * participants section.
 */
package splitbill

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.DefaultListCell
import app.ui.compose.ListCellImage
import app.ui.compose.ListCellTitleSubtitleAdminLabel
import app.ui.compose.ListCellWithDivider
import app.ui.compose.ListSectionHeader
import app.ui.compose.DefaultListCellImage

@Composable
private fun MembersSection(
    modifier: Modifier = Modifier,
    members: List<SplitBillGroupMember>,
    title: String,
    onUserClicked: (SplitBillGroupMember) -> Unit,
    content: @Composable (() -> Unit)? = null,
) {
    if (members.isNotEmpty()) {
        // First and last are remembered per list and drive the shadows below. A one-member list
        // gives its single row both the top and bottom shadow, since that member is both first and
        // last.
        val firstUser = remember(members) { members.first() }
        val lastUser = remember(members) { members.last() }
        Column(modifier = modifier.fillMaxWidth()) {
            ListSectionHeader(
                title = title,
                content = content,
            )
            for (u in members) {
                ListCellWithDivider(
                    showTopShadow = u == firstUser,
                    showBottomShadow = u == lastUser
                ) {
                    DefaultListCell(
                        modifier = Modifier.clickable {
                            onUserClicked(u)
                        },
                        leading = {
                            DefaultListCellImage(url = u.imageUrl)
                        },
                        middleContent = {
                            ListCellTitleSubtitleAdminLabel(
                                modifier = Modifier.weight(1f),
                                title = u.title,
                                subtitle = u.subtitle,
                                isAdmin = u.isAdmin
                            )
                        },
                    )
                }
            }
        }
    }
}


fun LazyListScope.splitBillGroupMembersList(
    group: SplitBillGroup?,
    onUserClicked: (SplitBillGroupMember) -> Unit,
    content: @Composable (() -> Unit)? = null,
) {
    // A null group adds no items at all, so no headers or rows appear.
    if (group != null) {
        // Each section is its own item, so the four lists are composed independently. An empty
        // list still takes up an item, but that item draws nothing.
        item {
            MembersSection(
                members = group.participants,
                title = stringResource(StringIds.splitBillParticipantsHeader),
                onUserClicked = onUserClicked,
                content = content,
            )
        }
        item {
            MembersSection(
                members = group.invitedUsers,
                title = stringResource(StringIds.splitBillInvitedHeader),
                onUserClicked = onUserClicked,
            )
        }
        item {
            MembersSection(
                members = group.leftUsers,
                title = stringResource(StringIds.splitBillLeftHeader),
                onUserClicked = onUserClicked,
            )
        }
        item {
            MembersSection(
                members = group.rejectedUsers,
                title = stringResource(StringIds.splitBillRejectedHeader),
                onUserClicked = onUserClicked,
            )
        }
    }
}
