/*
 * Extends the text page with a quantity stepper footer and tag chips over the header image for one
 * offer. shopItem is backed by Compose state, so each assignment from the screen recomposes the
 * footer and the overlay. The footer animates in once an offer is set. Its stepper reads the
 * current quantity from shopOrder and writes changes back through setQuantity.
 */
package app.shop.detail

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.catalog.Offer
import app.compose.extensions.rememberConditionallyUpdatedState
import app.shop.ShopOrder
import app.shop.ShopStepper
import app.ui.compose.FlexRow
import app.ui.compose.ZMTag
import nl.fentevex.base.screens.textpage.TextPageScreenView
import ui.theme.AppTheme

class ShopDetailScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    val shopOrder: ShopOrder
) : TextPageScreenView(context, lifecycleOwner) {

    private val shopItemState = mutableStateOf<Offer?>(null)
    var shopItem: Offer?
        get() = shopItemState.value
        set(value) {
            shopItemState.value = value
        }

    @Composable
    override fun renderFooterContent() {
        // derivedStateOf reads shopItemState, so visibility changes only when the item switches
        // between null and non-null, not on every new offer.
        val isVisible by remember { derivedStateOf { shopItem != null } }

        AnimatedVisibility(
            isVisible,
            enter = fadeIn(initialAlpha = 0.0f) + expandVertically(),
            exit = fadeOut(targetAlpha = 0.0f) + shrinkVertically(),
        ) {
            // Keeps the last non-null item while the footer animates out
            val currentItem by
                rememberConditionallyUpdatedState(shopItem, { it != null })
            // The assertion depends on this content first composing while shopItem is non-null,
            // which the visibility condition ensures. After that, the remembered value keeps the
            // last offer.
            val item = currentItem!!

            Box(
                Modifier
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Re-evaluates lineFor only when snapshot state that it reads changes.
                val orderItem =
                    remember { derivedStateOf { shopOrder.lineFor(item) } }

                // Shows 0 when the order has no line for this offer, and caps the count at the
                // user's remaining allowance.
                ShopStepper(
                    value = orderItem.value?.quantity ?: 0,
                    max = item.maxRemainingForUser,
                    onValueChange = remember(this@ShopDetailScreenView, item) {
                        { quantity: Int -> shopOrder.setQuantity(item, quantity) }
                    }
                )
            }
        }
    }

    @Composable
    override fun renderImageHeaderOverlay(modifier: Modifier) {
        val overlayModifier = modifier
            .wrapContentSize()
            .padding(16.dp)

        Box(
            overlayModifier,
            contentAlignment = Alignment.CenterStart,
        ) {
            FlexRow(
                horizontalSpacing = 8.dp,
                verticalSpacing = 8.dp,
                alignment = Alignment.CenterHorizontally
            ) {
                // No tags are drawn when there is no item or it has no labels.
                shopItem?.labels?.forEach { label ->
                    // If disabled, color gray
                    val color = if (label.status == Offer.OfferLabel.LabelStatus.DISABLED) {
                        Color(0xFF999999)
                    } else {
                        AppTheme.colors.primary
                    }

                    // A label without a title is still drawn, as an empty tag.
                    ZMTag(
                        text = label.title ?: "",
                        color = color
                    )
                }
            }
        }
    }

}
