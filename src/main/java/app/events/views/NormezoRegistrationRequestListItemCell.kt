/*
 * Renders one registration request as a tappable list row with the user's image, the name as
 * title, the email as subtitle and the status icon as a label, and hands that same request back to
 * onClick on tap.
 */
package app.events.views

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.events.RegistrationRequest
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellTitleWithLabelAndSubtitle
import app.ui.compose.ListCellImage
import app.ui.compose.DefaultListCellImage

@Composable
fun RegistrationRequestListItemCell(
    modifier: Modifier = Modifier,
    registrationRequest: RegistrationRequest,
    onClick: (RegistrationRequest) -> Unit,
) {
    // The status icon has a null content description, so accessibility services treat it as
    // decorative and skip it.
    DefaultListCell(
        modifier = modifier,
        leading = {
            DefaultListCellImage(url = registrationRequest.user.imageUrl)
        },
        onClick = { onClick(registrationRequest) },
        middleContent = {
            DefaultListCellTitleWithLabelAndSubtitle(
                modifier = Modifier.weight(1f),
                label = {
                    Image(painter = registrationRequest.registrationStatus.icon, contentDescription = null)
                },
                title = registrationRequest.userName,
                subtitle = registrationRequest.userEmail,
            )
        }
    )
}
