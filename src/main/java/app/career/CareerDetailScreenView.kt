/*
 * Shows one career promo banner as a text page, reading it from a shared mutable state each time
 * it is accessed rather than keeping a copy. The footer offers one button that passes the banner's
 * URL to the openURL callback. The image header overlay lays out the banner's filter option titles
 * as tags.
 */
package app.career

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.compose.extensions.footerButton
import app.dating.model.PromoBanner
import app.screens.Screen
import app.ui.compose.FlexRow
import app.ui.compose.ZMButton
import app.ui.compose.ZMTag
import nl.fentevex.base.screens.textpage.TextPageScreenView
import ui.theme.AppTheme

class CareerDetailScreenView(
    context: Context,
    screen: Screen,
    private val careerState: MutableState<PromoBanner?>
) : TextPageScreenView(context, screen, false) {

    /**
     * Reading through the state on every access lets composables that use it pick up a replaced
     * banner.
     */
    val career: PromoBanner? get() = careerState.value
    /**
     * The default does nothing, so callers must assign this before a tap can open anything.
     */
    var openURL: (String) -> Unit = { url -> }

    @Composable
    override fun renderFooterContent() {
        val label = career?.buttonLabel
        val url = career?.buttonUrl
        // Both values are needed: a banner with label "Apply" but a null or empty URL gets no
        // footer button.
        if (label.isNullOrEmpty() || url.isNullOrEmpty()) {
            return
        }

        val buttonModifier = Modifier.footerButton()
        ZMButton(
            onClick = { openURL(url) },
            modifier = buttonModifier
        ) {
            Text(label)
        }
    }

    @Composable
    override fun renderImageHeaderOverlay(modifier: Modifier) {
        Box(
            modifier = modifier.wrapContentSize().padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // With no banner or null filterOptions, the row is empty.
            FlexRow(
                verticalSpacing = 8.dp,
                horizontalSpacing = 8.dp,
                alignment = Alignment.End,
                content = {
                    career?.filterOptions?.forEach { option ->
                        ZMTag(
                            text = option.title,
                            color = AppTheme.colors.tagBackground
                        )
                    }
                }
            )
        }
    }
}
