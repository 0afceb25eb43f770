package app.card

import app.ui.compose.LazyListViewModel

/**
 * The card detail's transaction list: the loaded sections, their loading state and the alert.
 */
class MemberCardViewModel : LazyListViewModel() {

    /** The loaded sections in server order; reading it inside derived state follows the items. */
    val transactions: List<TransactionSection>
        get() = items.filterIsInstance<TransactionSection>()

    /** Set by resetPaging when a load starts and cleared when it ends or fails. */
    val isLoading: Boolean
        get() = isLoadingItems
}
