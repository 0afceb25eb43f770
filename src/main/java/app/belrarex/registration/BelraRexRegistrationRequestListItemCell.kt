/*
 * Renders one registration request as a tappable list row that shows the request's image, its
 * title with a status icon beside it, and its subtitle. Tapping the row passes the same request
 * object back through onClick, so callers need no separate lookup to know which request was
 * chosen.
 */
package app.belrarex.registration

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.Image
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellTitleWithLabelAndSubtitle
import app.ui.compose.ListCellImage
import alnotix.BelraRexRegistrationRequest

@Composable
fun BelraRexRegistrationRequestListItemCell(
    modifier: Modifier = Modifier,
    registrationRequest: BelraRexRegistrationRequest,
    onClick: (BelraRexRegistrationRequest) -> Unit
) {
    DefaultListCell(
        modifier = modifier,
        onClick = {
            onClick(registrationRequest)
        },
        leading = {
            ListCellImage(
                imageUrl = registrationRequest.imageUrl
            )
        },
        middleContent = {
            DefaultListCellTitleWithLabelAndSubtitle(
                title = registrationRequest.title,
                modifier = Modifier.weight(1f),
                label = {
                    Image(painter = registrationRequest.registrationStatus.getIcon(), contentDescription = null)
                },
                subtitle = registrationRequest.subtitle
            )
        }
    )
}
