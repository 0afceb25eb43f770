/*
 * Shows the user's notifications as a paged list and turns a push message into the ordered screens
 * it should open. screensFor maps a FirebaseMessage to a list of screens, and presentScreens
 * pushes that list onto a ScreenStack or replaces the current screen with it. handleItemClick
 * joins the two for a tapped list item. Loading goes through reload, which creates a
 * PagedListRequest2 with 20 items per page. A successful reset load clears both the stored unread
 * count and the badge. While pendingNotification is non-null, reload returns without loading.
 */
package app.notifications.screens

import app.alerts.NotificationScreenModel
import app.ixvario.detail.ItemDetailScreen
import helpers.NotificationHelper
import app.bulletin2.BulletinItemDetail
import app.bulletin2.BulletinType
import app.calendar.detail.CalendarDetailScreen
import calendar.list.CalendarListScreen
import app.cards.CardListScreen
import app.ixvario.changerequests.IxvarioScreen
import comments.CommentEndpoints
import comments.CommentsScreen
import core.AppConfig
import app.core.EventBus2
import app.dating2.DatingProfileScreen
import dating.tabs.DatingTabsScreen
import app.compose.extensions.setNotificationsUnreadCount
import belrarex.BelraRexMessageHandler
import app.notifications.NotificationScreen
import priviria.ChatMessageReceivedEvent
import fentevex.manager.ManagerScreen
import app.member.UserProfileScreen
import app.navigation.ScreenStack
import news.NewsDetailScreen
import nl.fentevex.base.networking.requests.PagedListRequest2
import nl.fentevex.base.notifications.FirebaseMessage
import nl.fentevex.base.screens.base.DeferredActionScreen
import nl.fentevex.base.screens.base.PagedListScreen
import nl.fentevex.base.screens.priviria.splash.PriviRiaSplashScreen
import braroren.detail.EventDetailScreen as ReservationDetailScreen
import app.main.StringIds
import braroren.ReservationScreen
import app.session.UserRole
import app.session.UserSession
import splitbill.SplitBillScreen
import app.splitbill.group.SplitBillGroupDetailScreen
import splitbill.invitation.SplitBillInvitationScreen
import app.util.defaultPreferences
import util.getStringResource

open class NotificationsScreen : PagedListScreen<Any>() {
    /**
     * reload returns early while this is set, and installInsetsListener clears it before it starts
     * its own load.
     */
    private var pendingNotification: FirebaseMessage? = null

    /**
     * lazy, so the view is created the first time listView is used, with this screen passed in as
     * its owner.
     */
    override val listView by lazy { NotificationsScreenView(context, this) }

    companion object {
        /**
         * The list is ordered bottom to top: the first screen ends up lowest on the stack and the
         * last one is on top. Users logged in with the BelraRex role get all their mappings from
         * NotificationScreen.MAPPER. For everyone else the message type decides, and an empty list
         * means nothing is opened.
         */
        fun screensFor(firebaseMessage: FirebaseMessage): List<DeferredActionScreen> =
            if (UserSession.isLoggedInAs(UserRole.BelraRexUser)) {
                NotificationScreen.MAPPER.screensFor(firebaseMessage)
            } else {
                when (firebaseMessage.type) {
                    "news" -> {
                        // An empty itemId yields no screens, so presentScreens does nothing for
                        // this message.
                        if (firebaseMessage.itemId.isNotEmpty()) {
                            listOf(NewsDetailScreen(firebaseMessage.itemId))
                        }
                        else {
                            listOf()
                        }
                    }

                    "postLiked" -> {
                        // A like opens the liked post itself, chosen by itemType; any item type
                        // other than news, bulletin or bulletin2 opens nothing.
                        when (firebaseMessage.itemType) {
                            "news" -> {
                                if (firebaseMessage.itemId.isNotEmpty()) {
                                    listOf(NewsDetailScreen(firebaseMessage.itemId))
                                }
                                else {
                                    listOf()
                                }
                            }

                            "bulletin" -> {
                                if (firebaseMessage.itemId.isNotEmpty()) {
                                    listOf(BulletinItemDetail(BulletinType.Bulletin, firebaseMessage.itemId))
                                }
                                else {
                                    listOf()
                                }
                            }

                            "bulletin2" -> {
                                if (firebaseMessage.itemId.isNotEmpty()) {
                                    listOf(BulletinItemDetail(BulletinType.Bulletin2, firebaseMessage.itemId))
                                }
                                else {
                                    listOf()
                                }
                            }

                            else -> {
                                listOf()
                            }
                        }
                    }

                    "postCommented",
                    "commentMention" -> {
                        if (firebaseMessage.itemId.isNotEmpty()) {
                            // A single comments screen is built up front and appended after the
                            // matching detail screen, so the comments sit on top. For example,
                            // itemType "bulletin2" with itemId "42" gives a BulletinItemDetail of
                            // type Bulletin2 for "42", with the comments screen above it.
                            val commentsScreen = CommentsScreen(CommentEndpoints(firebaseMessage.itemId, firebaseMessage.itemType), false)

                            when (firebaseMessage.itemType) {
                                "news" -> {
                                    listOf(
                                        NewsDetailScreen(firebaseMessage.itemId),
                                        commentsScreen
                                    )
                                }
                                "bulletin" -> {
                                    listOf(
                                        BulletinItemDetail(BulletinType.Bulletin, firebaseMessage.itemId),
                                        commentsScreen
                                    )
                                }
                                "bulletin2" -> {
                                    listOf(
                                        BulletinItemDetail(BulletinType.Bulletin2, firebaseMessage.itemId),
                                        commentsScreen
                                    )
                                }
                                else -> {
                                    // For any other item type only the comments are opened, with
                                    // no detail screen beneath them.
                                    listOf(commentsScreen)
                                }
                            }
                        }
                        else {
                            listOf()
                        }
                    }

                    "chugReceived" -> {
                        // These messages are keyed on senderId, while the birthday case below uses
                        // userId.
                        if (firebaseMessage.senderId.isNotEmpty()) {
                            listOf(UserProfileScreen(firebaseMessage.senderId))
                        }
                        else {
                            listOf()
                        }
                    }

                    "congratulationReceived" -> {
                        if (firebaseMessage.senderId.isNotEmpty()) {
                            // Same screen as for a chug, but with the extra true argument.
                            listOf(UserProfileScreen(firebaseMessage.senderId, true))
                        }
                        else {
                            listOf()
                        }
                    }

                    "userBirthday" -> {
                        if (firebaseMessage.userId.isNotEmpty()) {
                            listOf(UserProfileScreen(firebaseMessage.userId))
                        }
                        else {
                            listOf()
                        }
                    }

                    "creoCardRegistrationRequest" -> {
                        listOf(CardListScreen())
                    }

                    "ixvarioItemUserChangeRequested" -> {
                        // Both screens are returned, so the manager screen ends up beneath the
                        // ixvario screen.
                        listOf(
                            ManagerScreen(),
                            IxvarioScreen())
                    }

                    "ixvarioItemUserChangeRequestedForGroupAdmin" -> {
                        // Both itemType and itemId must be present. The type is lowercased before
                        // it is looked up in the current user settings, so "Room" is looked up as
                        // "room". A type missing from itemTypes falls through the elvis to an
                        // empty list.
                        if (firebaseMessage.itemType.isNotEmpty() && firebaseMessage.itemId.isNotEmpty()) {
                            AppConfig.currentUserSettings.ixvarioStructure.itemTypes[firebaseMessage.itemType.lowercase()]?.let { itemType ->
                                listOf(ItemDetailScreen(itemType, firebaseMessage.itemId, true))
                            }
                            ?: listOf()
                        }
                        else {
                            listOf()
                        }
                    }

                    "ixvarioItemGroupAdminAdded",
                    "ixvarioItemGroupAdminRemoved",
                    "ixvarioItemMemberAdded",
                    "ixvarioItemMemberRemoved",
                    "ixvarioItemUserChangeRequestApproved",
                    "ixvarioItemUserChangeRequestRejected" -> {
                        if (firebaseMessage.itemType.isNotEmpty() && firebaseMessage.itemId.isNotEmpty()) {
                            AppConfig.currentUserSettings.ixvarioStructure.itemTypes[firebaseMessage.itemType.lowercase()]?.let { itemType ->
                                listOf(ItemDetailScreen(itemType, firebaseMessage.itemId))
                            }
                            ?: listOf()
                        }
                        else {
                            listOf()
                        }
                    }

                    "datingNewMatch" -> {
                        listOf(
                            DatingProfileScreen(DatingTabsScreen.DatingTab.Matches))
                    }

                    "calendarReminder",
                    "calendarInvite" -> {
                        // The list screen sits beneath the detail screen, and itemId is passed as
                        // it is, with no empty check.
                        listOf(
                            CalendarListScreen(1),
                            CalendarDetailScreen(firebaseMessage.itemId)
                        )
                    }

                    "braroRenReminder" -> {
                        // Same two-level layout as the calendar case, with the reservation list
                        // beneath the reservation detail.
                        listOf(
                            ReservationScreen(1),
                            ReservationDetailScreen(firebaseMessage.itemId))
                    }

                    in FirebaseMessage.belraRexTypes -> {
                        // The screen is created without the message; handling of the message
                        // itself happens in presentScreens.
                        listOf(BelraRexMessageHandler.createScreen())
                    }

                    "normezoEventRegistrationAccepted",
                    "normezoEventRegistrationRejected",
                    "normezoNewEventRegistration" -> {
                        listOf(
                            NotificationScreenModel(firebaseMessage)
                        )
                    }

                    "splitBillGroupInvitationReceived" -> {
                        listOf(
                            SplitBillScreen(),
                            SplitBillInvitationScreen(firebaseMessage.itemId)
                        )
                    }

                    "splitBillGroupUpdated" -> {
                        listOf(
                            SplitBillScreen(),
                            SplitBillGroupDetailScreen(firebaseMessage.itemId)
                        )
                    }

                    "splitBillGroupClosed" -> {
                        listOf(
                            SplitBillScreen()
                        )
                    }

                    "priviRiaVacancyChatMessageReceived",
                    "priviRiaApplicantChatMessageReceived" -> {
                        // Posting this event is a side effect of the mapping itself, so listeners
                        // are notified whenever screensFor meets these types, even if the screens
                        // are never presented.
                        EventBus2.post(
                            ChatMessageReceivedEvent()
                        )

                        listOf(PriviRiaSplashScreen(firebaseMessage))
                    }

                    else -> {
                        // Unknown types produce no screens.
                        listOf()
                    }
                }
            }

        /**
         * The ids a message carries (of its item, sender, user, vacancy, applicant or chat), by key;
         * only a message with at least one can open something.
         */
        fun dataEntries(firebaseMessage: FirebaseMessage): List<Pair<String, String>> = listOf(
            "itemId" to firebaseMessage.itemId, "senderId" to firebaseMessage.senderId, "userId" to firebaseMessage.userId,
            "vacancyId" to firebaseMessage.vacancyId, "applicantId" to firebaseMessage.applicantId, "chatId" to firebaseMessage.chatId,
        ).filter { it.second.isNotEmpty() }

        /**
         * BelraRex messages are handled first, even when newScreens is empty. With replaceCurrent,
         * a null parent means nothing happens. Otherwise pushAll adds the screens in list order,
         * and a null parent is skipped.
         */
        fun presentScreens(firebaseMessage: FirebaseMessage, parent: ScreenStack?, newScreens: List<DeferredActionScreen>, replaceCurrent: Boolean) {
            if (firebaseMessage.isBelraRexType) {
                BelraRexMessageHandler.handle(firebaseMessage)
            }

            if (newScreens.isNotEmpty()) {
                if (replaceCurrent) {
                    if (parent != null) {
                        parent.replaceCurrentScreen(newScreens)
                    }
                }
                else {
                    parent?.pushAll(newScreens)
                }
            }
        }
    }

    override fun installInsetsListener() {
        // Cleared before the base call, because this method triggers the first load itself with
        // reload(true) at the end.
        loadOnStart = false

        super.installInsetsListener()

        listView.title = getStringResource(context, StringIds.notificationsTitle)

        // Clearing this lets the reload(true) below go ahead, since reload returns early while it
        // is set.
        if (pendingNotification != null) {
            pendingNotification = null
        }

        reload(true)
    }

    override fun restoreInsets() {
        super.restoreInsets()

        // Loads again only when nothing is shown and no request was made.
        if (listView.items.isEmpty() && request == null) {
            reload(true)
        }
    }

    override fun reload(reset: Boolean) {
        if (pendingNotification != null) {
            return
        }

        // The base reload runs first, so page reflects the reset before the request is built from
        // it.
        super.reload(reset)

        // The parser wraps each JSON entry in a NotificationItem, which is the type that
        // onItemClicked casts to. The count passed to onSuccess is not used, and on error the
        // retry alert gets the same reset flag.
        request = PagedListRequest2(20, page, path = "notifications", parser = { json -> NotificationItem(json) }, onSuccess = { count, items ->
            onItemsLoaded(reset, items)
        }, onError = { _, _ ->
            showRetryAlert(reset)
        })
    }

    /**
     * The cast holds as long as every list item comes from the parser above.
     */
    override fun onItemClicked(item: Any) = handleItemClick(item as NotificationItem)

    override fun onItemsLoaded(reset: Boolean, items: List<Any>) {
        super.onItemsLoaded(reset, items)

        // Only a reset load zeroes the stored unread count and the badge; loading further pages
        // leaves both as they are.
        if (reset) {
            context.defaultPreferences.setNotificationsUnreadCount(0)

            NotificationHelper.updateBadge(0)
        }
    }

    /**
     * Notifications without details do nothing when tapped. Those with details push their screens
     * onto parentContainer rather than replacing the current screen.
     */
    protected open fun handleItemClick(notification: NotificationItem) {
        if (notification.hasDetails) {
            val newScreens = screensFor(notification.data)

            presentScreens(notification.data, parentContainer, newScreens, false)
        }
    }
}
