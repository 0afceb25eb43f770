package app.deals

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.screens.Screen
import app.compose.extensions.footerButton
import app.promo.PromoItem
import app.ui.compose.ZMButton
import nl.fentevex.base.screens.textpage.TextPageScreenView

/**
 * Renders a single [PromoItem] on the deal detail page.  If the deal has a
 * button (label + URL) it is shown in the footer.
 */
class DealDetailView(
    context: Context,
    screen: Screen,
    private val dealState: MutableState<PromoItem?>
) : TextPageScreenView(context, screen) {

    /** Called with the deal's button URL when the user taps the deal button;
     * does nothing by default. */
    var openURL: (String) -> Unit = {}

    /**
     * Read through the MutableState, so the footer recomposes whenever the screen sets a new deal.
     */
    private val deal: PromoItem? get() = dealState.value

    /**
     * Custom footer slot — displays the deal button when present.
     */
    @Composable
    override fun renderFooterContent() {
        // Copied to a local because a property with a custom getter cannot be smart cast.
        val deal = deal
        val label = deal?.buttonLabel
        val url = deal?.buttonURL
        // The button shows only when both the label and the URL are non-empty; otherwise the
        // footer stays empty.
        if (label != null && label.length > 0 &&
            url != null && url.length > 0
        ) {
            ZMButton(
                onClick = { openURL(url) },
                modifier = Modifier.footerButton()
            ) {
                Text(label)
            }
        }
    }
}
