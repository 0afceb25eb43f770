/*
 * Runs the user-facing flow for blocking a member card. requestBlock shows either an
 * already-blocked notice or a confirmation alert. Confirming shows the loading overlay and
 * constructs a BlockCardRequest, which starts immediately. A returned card that is blocked is
 * handed to onCardUpdated, posted on EventBus2 as a CardHolder and followed by a notice. A card
 * still unblocked, or a failed request, leads to a retry dialog. Every dialog reaches the caller
 * through setAlertHandler.
 */
package app.membercard.block

import android.content.Context
import app.compose.extensions.linkifyEmail
import app.core.AlertDialog
import app.core.AppConfig
import app.core.EventBus2
import app.main.StringIds
import app.membercard.card.CardHolder
import app.ui.compose.ZMButtonDefaults
import wallet.CardItem

class BlockMemberCardHandler(
    private val context: Context,
    private val setAlertHandler: (AlertDialog) -> Unit,
    private val setIsLoadingOverlay: (Boolean) -> Unit,
    private val onCardUpdated: (CardItem) -> Unit = { },
) {
    // Most recent request, kept so it can be cancelled; it is not cleared when the request
    // completes.
    private var activeRequest: BlockCardRequest? = null

    fun requestBlock(card: CardItem) {
        // Blocking an already blocked card is not sent to the server.
        if (card.isBlocked) {
            showCannotBlockAlert()
        } else {
            showBlockAlert(card)
        }
    }

    fun cancelRequest() {
        activeRequest?.cancel()
    }

    private fun blockCard(card: CardItem) {
        // Cancels any earlier request first, so a retry does not leave two requests reporting
        // back.
        activeRequest?.cancel()
        setIsLoadingOverlay(true)
        // Both callbacks capture the original card, so a retry from the failure dialog blocks the
        // same card number again.
        activeRequest = BlockCardRequest(card.cardNumber, { newCard -> onBlockResult(card, newCard) }, { onBlockFailed(card) })
    }

    private fun onBlockResult(card: CardItem, newCard: CardItem) {
        setIsLoadingOverlay(false)

        // A successful response whose card is still unblocked is treated like a failure and offers
        // a retry.
        if (newCard.isBlocked) {
            onCardUpdated(newCard)
            // Broadcasts the updated card so other listeners can refresh without going through
            // onCardUpdated.
            EventBus2.post(CardHolder(newCard))
            showCardBlockedNotice()
        } else {
            showBlockConfirmation(card)
        }
    }

    private fun onBlockFailed(card: CardItem) {
        setIsLoadingOverlay(false)
        showBlockConfirmation(card)
    }

    private fun showBlockAlert(card: CardItem) {
        AlertDialog().apply {
            text = context.getString(StringIds.block_card_alert_text)
            // The unblock email from the profile config is inserted into the message and then made
            // a link.
            message = AppConfig.currentUserSettings.profileConfig.unblockMemberCardEmail.let {
                context.getString(StringIds.block_card_alert_message, it).linkifyEmail(it)
            }

            confirmButtonText = context.getString(StringIds.block_card_confirm)
            confirmAction = { blockCard(card) }

            buttonColors = { ZMButtonDefaults.destructiveButtonColors() }

            cancelButtonText = context.getString(StringIds.cancel)
            // Cancel only dismisses; no request is made.
            cancelAction = { dismissAction() }

            resetDismissAction()
        }.also(setAlertHandler)
    }

    private fun showBlockConfirmation(card: CardItem) {
        AlertDialog().apply {
            text = context.getString(StringIds.block_card_failed_text)
            title = context.getString(StringIds.block_card_failed_title)

            confirmButtonText = context.getString(StringIds.retry)
            confirmAction = { blockCard(card) }

            cancelButtonText = context.getString(StringIds.cancel)
            cancelAction = { dismissAction() }

            resetDismissAction()
        }.also(setAlertHandler)
    }

    private fun showCardBlockedNotice() {
        AlertDialog().apply {
            text = context.getString(StringIds.card_blocked_text)
            message = AppConfig.currentUserSettings.profileConfig.unblockMemberCardEmail.let {
                context.getString(StringIds.card_blocked_message, it).linkifyEmail(it)
            }

            confirmButtonText = context.getString(StringIds.ok)
            // The notice has a single button that just dismisses.
            confirmAction = { dismissAction() }

            resetDismissAction()
        }.also(setAlertHandler)
    }

    private fun showCannotBlockAlert() {
        AlertDialog().apply {
            text = context.getString(StringIds.card_already_blocked_text)
            message = AppConfig.currentUserSettings.profileConfig.unblockMemberCardEmail.let {
                context.getString(StringIds.card_already_blocked_message, it).linkifyEmail(it)
            }

            confirmButtonText = context.getString(StringIds.ok)
            confirmAction = { dismissAction() }

            resetDismissAction()
        }.also(setAlertHandler)
    }
}
