/*
 * Builds a Compose screen that summarizes a shop order. It shows intro rich text taken from user
 * settings, one row per ordered item, the total price, an optional member card field, a terms
 * checkbox and a submit button. The host sets the event lambdas and pushes state into the
 * observable properties: termsAccepted, memberCardInput, loading and alertHandler. Recomposition
 * then follows those values. Row quantity changes go straight to shopOrder.setQuantity. The screen
 * reports taps, such as back, terms link, card selection and submit, through the event lambdas and
 * does no navigation or submission itself.
 */
package app.shop.summary

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.R
import app.catalog.Offer
import app.compose.extensions.annotatedTextWithLink
import app.compose.extensions.footerButton
import app.compose.extensions.formatCurrency
import app.compose.extensions.hasLinkValue
import app.core.AlertHandler
import app.core.Dimens
import app.core.AppConfig
import app.shop.ShopListItemCell
import app.shop.ShopOrder
import app.shop.ShopType
import app.ui.compose.alertFromHandler
import app.ui.compose.AnnotatedLinkText
import app.ui.compose.NavigationBackButton
import app.ui.compose.LabeledCheckBox
import app.ui.compose.ListSectionHeader
import app.ui.compose.LoaderOverlay
import app.ui.compose.MultiSelectInputField
import app.ui.compose.ZMButton
import app.ui.compose.topAppBarAndStatusBar
import richtext.spans.RichText
import richtext.spans.rememberRichTextState
import ui.theme.AppTheme
import wallet.CardItem
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.AnimatedLoaderOverlay
import ui.theme.BaseTheme

/**
 * Hosts the Compose content inside composeView. shopType supplies the intro text key and the
 * member card setting, and shopOrder supplies the items and takes quantity changes.
 */
class ShopOrderSummaryScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val shopType: ShopType,
    private val shopOrder: ShopOrder,
) : ComposeHostScreen(context, lifecycleOwner) {

    // Events

    var onBackButtonClicked: () -> Unit = {}
    /**
     * Receives the offer of the tapped row, not the order line, so the quantity is not passed
     * along.
     */
    var onShopItemClicked: (offer: Offer) -> Unit = {}
    var onTermsLinkClicked: () -> Unit = {}
    /**
     * Nothing in this class assigns memberCardInput, so a card appears in the field only when code
     * outside sets that property after this event.
     */
    var onSelectMemberCardButtonClicked: () -> Unit = {}
    /**
     * The UI calls this through a wrapping lambda, so a handler assigned after construction is
     * still the one that runs.
     */
    var onSubmitButtonClicked: () -> Unit = {}

    // State
    var termsAccepted by mutableStateOf(false)
    /**
     * Null means no card is chosen: the field then shows an empty value, and memberCardValid is
     * false when a card is required.
     */
    var memberCardInput by mutableStateOf<CardItem?>(null)

    // (Supportive) state
    var loading by mutableStateOf(false)
    /**
     * An alert is drawn only while this is non-null and its isVisible is true.
     */
    var alertHandler by mutableStateOf<AlertHandler?>(null)
    var scrollOffset by mutableStateOf(0f)

    // Non-compose
    private val memberCardRequired = shopType.config.invoke().useMemberCards

    // Derived state
    private val totalAmount by derivedStateOf {
        // Sums price times quantity over every line as a Double, so an empty order totals 0.0. For
        // example, 2.5 × 2 plus 4.0 × 1 gives 9.0.
        shopOrder.items.fold(0.0) { sum, cur ->
            sum + (cur.offer.price * cur.quantity)
        }
    }

    /**
     * True when member cards are not used at all, or when a card has been chosen.
     * memberCardRequired is read once at construction, so a later config change has no effect
     * here.
     */
    private val memberCardValid by derivedStateOf {
        !memberCardRequired || memberCardInput != null
    }

    // Constructor

    init {
        // Makes the host view fill its parent in both directions before the content is set.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Runs the base setup on composeView before setContent attaches the composable tree.
        setupView(composeView)
        composeView.setContent {
            BaseTheme {
                Column(modifier = Modifier.fillMaxSize()) {
                    AppBarAndStatusBar(
                        title = { Text(text = stringResource(R.string.shop_order_summary_title)) }
                    )
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(AppTheme.colors.background)
                            .padding(vertical = Dimens.verticalPadding)
                    ) {
                        // This first list item holds the intro text and the items header, so both
                        // scroll with the rows.
                        item {
                            // A missing setting becomes an empty string through orEmpty, so the
                            // RichText renders nothing instead of receiving null.
                            val summaryText = rememberRichTextState(
                                text = AppConfig.currentUserSettings.getString(shopType.orderSummaryText()).orEmpty()
                            )
                            RichText(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = Dimens.horizontalPadding),
                                text = summaryText.annotatedString,
                                inlineContent = summaryText.inlineContent,
                            )
                            Spacer(modifier = Modifier.height(5.dp))
                            ListSectionHeader(title = stringResource(R.string.shop_order_summary_items_header))
                        }
                        // alignTop and alignBottom compare offer ids with the first and last
                        // lines. A single-line order gets both flags, and lines sharing the first
                        // or last offer id also match. onIncrement forwards the new quantity to
                        // the order.
                        items(shopOrder.items) { item ->
                            ShopListItemCell(
                                shopItem = item.offer,
                                count = item.quantity,
                                alignTop = item.offer.id == shopOrder.items.firstOrNull()?.offer?.id,
                                alignBottom = item.offer.id == shopOrder.items.lastOrNull()?.offer?.id,
                                onIncrement = { shopOrder.setQuantity(item.offer, it) },
                                onAction = { onShopItemClicked(item.offer) },
                            )
                        }
                        item {
                            Spacer(modifier = Modifier.height(30.dp))
                            Column(modifier = Modifier.padding(horizontal = Dimens.horizontalPadding)) {
                                // The leading weighted Spacer takes the free width, which pushes
                                // the label and amount to the end of the row.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Spacer(modifier = Modifier.weight(1f))
                                    Text(
                                        text = stringResource(R.string.shop_order_summary_total),
                                        color = AppTheme.colors.textPrimary,
                                        style = AppTheme.typography.body,
                                    )
                                    Spacer(modifier = Modifier.width(15.dp))
                                    Text(
                                        text = totalAmount.formatCurrency(),
                                        color = AppTheme.colors.textPrimary,
                                        style = AppTheme.typography.bodyBold,
                                    )
                                }
                                // The member card field appears only when the shop config enables
                                // member cards, which is the same flag memberCardValid checks.
                                if (memberCardRequired) {
                                    Spacer(modifier = Modifier.height(35.dp))
                                    MultiSelectInputField(
                                        label = stringResource(R.string.shop_order_summary_member_card),
                                        value = memberCardInput?.title ?: "",
                                        placeholder = stringResource(R.string.shop_order_summary_member_card_placeholder),
                                        onClick = { onSelectMemberCardButtonClicked() },
                                    )
                                }
                                Spacer(modifier = Modifier.height(35.dp))
                                // Toggling writes termsAccepted directly, and that recomposes the
                                // submit button's enabled state.
                                LabeledCheckBox(
                                    checked = termsAccepted,
                                    onCheckedChange = { termsAccepted = it },
                                    modifier = Modifier.align(Alignment.Start),
                                ) {
                                    // Rebuilt on each recomposition of this block from the terms
                                    // string, with its link part taken from the link resource.
                                    val termsText = buildAnnotatedString {
                                        annotatedTextWithLink(
                                            R.string.shop_order_summary_terms,
                                            R.string.shop_order_summary_terms_link
                                        )
                                    }
                                    // canOpenLink checks for a link annotation at the touched
                                    // offset. openLink checks again, so taps on plain text never
                                    // fire onTermsLinkClicked.
                                    AnnotatedLinkText(
                                        text = termsText,
                                        canOpenLink = { offset -> termsText.hasLinkValue(offset) },
                                        openLink = { offset ->
                                            if (termsText.hasLinkValue(offset)) {
                                                onTermsLinkClicked()
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                    // Submitting needs accepted terms, at least one ordered item and a member card where required
                    ZMButton(
                        modifier = Modifier.footerButton(),
                        enabled = termsAccepted &&
                            shopOrder.items.any { it.quantity > 0 } &&
                            memberCardValid,
                        onClick = { onSubmitButtonClicked() },
                    ) {
                        // Besides termsAccepted and memberCardValid, the enabled check above needs
                        // a line with quantity above zero, so an order whose lines are all at zero
                        // cannot be submitted.
                        Text(text = stringResource(R.string.shop_order_summary_submit))
                    }
                }
                // Its visibility follows loading, which only the host sets. The overlay comes
                // after the page Column in the theme content.
                AnimatedLoaderOverlay(loading)
                if (alertHandler?.isVisible == true) {
                    // The isVisible check above passed only with a non-null handler, which is what
                    // makes the non-null assertion hold here.
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    // Layout

    @Composable
    private fun AppBarAndStatusBar(
        modifier: Modifier = Modifier,
        title: @Composable () -> Unit,
    ) {
        // Wraps the shared app bar with the status bar shown. The back button calls
        // onBackButtonClicked at tap time, so a handler reassigned later still applies.
        topAppBarAndStatusBar(
            modifier = modifier,
            title = title,
            navigationIcon = { NavigationBackButton(onClick = { onBackButtonClicked() }) },
            statusBarVisible = true,
        )
    }
}
