package belrarex

import app.belrarex.BelrarexNavigator
import app.core.AppPart
import nl.fentevex.base.notifications.FirebaseMessage
import nl.fentevex.base.screens.base.DeferredActionScreen

/**
 * Intro-week pushes (event registrations) that reach a member or alumnus: they open the intro-week
 * part, whose API serves their content.
 */
object BelraRexMessageHandler {
    /** The intro-week part opens on its dashboard. */
    fun createScreen(): DeferredActionScreen = BelrarexNavigator.createScreen()

    /** Switches to the intro-week part before the message's screens open. */
    fun handle(firebaseMessage: FirebaseMessage) {
        if (firebaseMessage.isBelraRexType) AppPart.setCurrent(AppPart.BELRAREX)
    }
}
