package app.membercard

import nl.fentevex.base.screens.textpage.TextPageScreen
import nl.fentevex.base.screens.textpage.TextPageScreenView

/**
 * First step of adding a card: the card terms, whose accept button enables once they are read to
 * the end. Accepting replaces this page with the registration form, which sends the acceptance.
 */
class AddCardAction : TextPageScreen("textpages/member_card_terms", true) {

    override fun createPageView(): TextPageScreenView = TermsReadView(context, this).apply {
        onAcceptButtonClicked = { parentContainer?.replaceCurrentScreen(MemberCardScreen(termsAccepted = true)) }
    }
}
