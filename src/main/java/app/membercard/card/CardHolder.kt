/*
 * Wraps a single wallet CardItem so it can be passed around as a holder.
 */
package app.membercard.card

import wallet.CardItem

class CardHolder(
    val card: CardItem
)
