package app.card

import app.ui.compose.TransactionListItem as ComposeTransactionListItem
import app.ui.compose.TransactionListSectionHeader as ComposeTransactionListSectionHeader
import androidx.compose.runtime.Composable

/**
 * clickable defaults to whether a handler was given, but callers may override it either way.
 */
@Composable
fun TransactionListItem(
    highlighted: Boolean = false,
    transaction: TransactionItem,
    onClick: (() -> Unit)? = null,
    clickable: Boolean = onClick != null,
) {
    ComposeTransactionListItem(
        title = transaction.title,
        amount = transaction.amount,
        amountText = transaction.amountText,
        highlighted = highlighted,
        onClick = onClick,
        clickable = clickable
    )
}

@Composable
fun TransactionListSectionHeader(
    transactionSection: TransactionSection,
    expanded: Boolean,
    toggleExpanded: () -> Unit,
) {
    // The header shows the section's formatted date and its own total.
    ComposeTransactionListSectionHeader(
        transactionSection.dateText,
        transactionSection.amount,
        transactionSection.amountText,
        expanded,
        toggleExpanded
    )
}
