/*
 * Shows one labelled personal-info value that reacts to taps. PersonalInfoCell renders the label,
 * then the title, or a dash when the title is blank. A tap on a non-blank title goes to onClick
 * when it is given; otherwise it goes to the string annotation at the tapped offset. A URL
 * annotation is opened through the URI handler. A Phone annotation stores its number in remembered
 * state, which keeps the contact options sheet shown until it is dismissed.
 */
package app.member

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import app.ixvario.model.Member
import app.ixvario.model.UserProfile
import app.compose.extensions.openUriSafely
import app.core.AppDimens
import ui.theme.AppTheme
import app.ui.compose.showContactOptionsSheet

@Composable
internal fun PersonalInfoCell(
    modifier: Modifier = Modifier,
    label: String,
    title: AnnotatedString,
    user: UserProfile?,
    member: Member?,
    onClick: (() -> Unit)?
) {

    Column(
        modifier = modifier.padding(
            horizontal = AppDimens.horizontalPadding(),
            vertical = AppDimens.verticalPadding()
        )
    ) {

        Text(
            text = label,
            color = AppTheme.colors.subtitle,
            style = AppTheme.typography.label,
        )

        Spacer(Modifier.height(5.dp))
        // This state survives recompositions. A non-null value means the contact sheet is showing,
        // and dismissing the sheet resets it to null.
        var contactNo by remember { mutableStateOf<String?>(null) }
        val uriHandler = LocalUriHandler.current

        // An empty or whitespace-only title is replaced by a single dash so the row shows a
        // placeholder. The tap handler below still checks the real title, so taps on the dash are
        // ignored.
        val modifierDetail =
            if (title.isBlank()) {
                AnnotatedString.Builder().apply {
                    append("-")
                }.toAnnotatedString()
            } else {
                title
            }

        ClickableText(
            text = modifierDetail,
            style = AppTheme.typography.body
        ) { offset ->
            if (!title.isBlank()) {
                // A non-null onClick takes precedence, and the title's URL and Phone annotations
                // are then never consulted.
                if (onClick != null) {
                    onClick.invoke()
                } else {
                    // Without a click handler, act on the annotation under the tapped offset
                    title.getStringAnnotations(
                        offset,
                        offset
                    ).let {
                        // Only the first annotation covering the tapped offset is used. For
                        // example, a tap at offset 3 inside a Phone range sets contactNo to that
                        // range's item. A tap outside every range gives an empty list and does
                        // nothing.
                        it.firstOrNull()?.let { strAnn ->
                            when (strAnn.tag) {
                                "URL" -> uriHandler.openUriSafely(strAnn.item)
                                "Phone" -> contactNo = strAnn.item
                                else -> Unit
                            }
                        }
                    }
                }
            }
        }

        // The sheet call runs on each recomposition while contactNo is non-null. It disappears
        // only after onDismissRequest clears the state.
        contactNo?.let { contact ->
            showContactOptionsSheet(
                onDismissRequest = { contactNo = null },
                name = when{
                    // Prefers the user's name. The member's name is used only when there is no
                    // user name; with neither the name is empty.
                    user != null -> user.displayName
                    member != null -> member.displayName
                    else -> ""
                },
                number = contact
            )
        }
    }
}
