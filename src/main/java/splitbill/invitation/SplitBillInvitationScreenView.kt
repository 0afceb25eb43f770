/*
 * Shows an invitation to a split-bill group, driven entirely by state and callbacks that the host
 * screen sets. A pull-to-refresh LazyColumn shows the group's header and description once a group
 * is present, then the member list, then the card picker and terms checkbox. Reject and accept sit
 * in a footer below the list. A loader overlay and an optional alert are drawn over everything.
 * The title and button contents come from SplitBillInvitationSingletons.instance.
 */
package splitbill.invitation

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.lifecycle.LifecycleOwner
import app.compose.extensions.annotatedTextWithLink
import app.compose.extensions.footerButton
import app.compose.extensions.hasLinkValue
import app.core.AlertDialog
import app.core.AppDimens
import app.main.StringIds
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.AnnotatedLinkText
import app.ui.compose.MultiSelectInputField
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMButton
import app.ui.compose.ZMButtonDefaults
import app.ui.compose.ZMLabeledCheckBox
import app.ui.compose.alertFromHandler
import app.ui.compose.topAppBarAndStatusBar
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.textpage.swipeRefreshLayout
import nl.fentevex.base.screens.textpage.titleHeaderLayout
import nl.fentevex.base.screens.textpage.titleRow
import splitbill.SplitBillGroup
import splitbill.SplitBillGroupMember
import splitbill.splitBillGroupMembersList
import ui.theme.AppTheme
import ui.theme.provideTheme
import wallet.CardItem

/**
 * An invitation to a split-bill group: its title, text and members, the member card to pay with,
 * the terms and the accept and reject buttons. The buttons enable once the group is loaded; accept
 * also needs a card and accepted terms.
 */
class SplitBillInvitationScreenView(context: Context, lifecycleOwner: LifecycleOwner) :
    ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Null until the screen supplies a group; while it is null the header item is left out and the
     * member list is given null.
     */
    var group: SplitBillGroup? by mutableStateOf(null)
    /**
     * The buttons depend on this flag, not on group being non-null, so they stay disabled until
     * the screen marks the details as loaded.
     */
    var groupDetailLoaded by mutableStateOf(false)
    /**
     * Set by the screen from the card picker; null means no card is chosen, which keeps accept
     * disabled.
     */
    var selectedMemberCard: CardItem? by mutableStateOf(null)
    var termsAccepted by mutableStateOf(false)
    /**
     * Drives the pull-to-refresh indicator; the screen sets it and clears it again.
     */
    var refreshing by mutableStateOf(false)
    /**
     * While true, the overlay drawn last covers the whole view.
     */
    var loadingInOverlay by mutableStateOf(false)
    /**
     * When this is non-null, its alert is shown on top of the content.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)

    var onBackButtonClicked: () -> Unit = {}
    var onRefreshPulled: () -> Unit = {}
    var onTermsLinkClicked: () -> Unit = {}
    var onMemberCardPickerClicked: () -> Unit = {}
    var onUserClicked: (SplitBillGroupMember) -> Unit = {}
    var onAcceptButtonClicked: () -> Unit = {}
    var onRejectButtonClicked: () -> Unit = {}

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Column(Modifier.fillMaxSize()) {
                    topAppBarAndStatusBar(
                        title = SplitBillInvitationSingletons.instance.iconButtonContent,
                        navigationIcon = { NavigationBackButton { onBackButtonClicked() } }
                    )
                    // weight(1f) gives the list the space left over, which keeps the button row at
                    // the bottom.
                    swipeRefreshLayout(Modifier.weight(1f), refreshing, onRefreshPulled = { onRefreshPulled() }) {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Binding group to a local gives a non-null value, since a delegated
                            // property cannot be smart-cast.
                            group?.let { group ->
                                item {
                                    titleHeaderLayout(indicator = true, titleRow = { titleRow(title = group.title) })
                                    Text(group.description, Modifier.padding(horizontal = AppDimens.horizontalPadding), style = AppTheme.typography.body)
                                }
                            }
                            // Placed outside the let so the member list is asked for items even
                            // while group is null.
                            splitBillGroupMembersList(group, onUserClicked = { onUserClicked(it) })
                            // The card and terms item is shown even before a group is loaded.
                            item {
                                Column(Modifier.padding(AppDimens.horizontalPadding), verticalArrangement = Arrangement.spacedBy(AppDimens.spacing)) {
                                    MultiSelectInputField(
                                        onClick = { onMemberCardPickerClicked() },
                                        label = stringResource(StringIds.memberCardPickerTitle),
                                        value = selectedMemberCard?.title ?: ""
                                    )
                                    // Ticking the box changes only this view's state; accept reads
                                    // it directly.
                                    ZMLabeledCheckBox(checked = termsAccepted, onCheckedChange = { termsAccepted = it }) {
                                        val termsText = buildAnnotatedString { annotatedTextWithLink(StringIds.termsText, StringIds.termsLink) }
                                        // Both checks use hasLinkValue, so only a tap on the link
                                        // part opens the terms page.
                                        AnnotatedLinkText(
                                            text = termsText,
                                            canOpenLink = { termsText.hasLinkValue(it) },
                                            openLink = { if (termsText.hasLinkValue(it)) onTermsLinkClicked() }
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Both buttons take weight(1f), so they share the row equally.
                    Row(Modifier.footerButton(), horizontalArrangement = Arrangement.spacedBy(AppDimens.spacing)) {
                        // Reject needs only loaded details, so it works without a card or accepted
                        // terms.
                        ZMButton(
                            onClick = { onRejectButtonClicked() },
                            modifier = Modifier.weight(1f),
                            enabled = groupDetailLoaded,
                            colors = ZMButtonDefaults.destructiveButtonColors(),
                            content = SplitBillInvitationSingletons.instance.secondaryButtonContent
                        )
                        // All three must hold. For example, loaded details and a chosen card with
                        // unticked terms still leave accept disabled.
                        ZMButton(
                            onClick = { onAcceptButtonClicked() },
                            modifier = Modifier.weight(1f),
                            enabled = groupDetailLoaded && selectedMemberCard != null && termsAccepted,
                            colors = ZMButtonDefaults.approveButtonColors(),
                            content = SplitBillInvitationSingletons.instance.primaryButtonContent
                        )
                    }
                }
                // Drawn after the Column so it covers the form and buttons while loading.
                AnimatedLoaderOverlay(loadingInOverlay)
                // Placed last so the alert appears above the overlay.
                alertHandler?.let { alertFromHandler(it) }
            }
        }
    }
}
