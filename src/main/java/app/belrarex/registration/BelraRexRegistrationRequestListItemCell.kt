package app.belrarex.registration

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.StatusLabel
import app.ui.compose.DefaultListCell
import app.ui.compose.DefaultListCellTitleWithLabelAndSubtitle
import app.ui.compose.ListCellImage
import alnotix.BelraRexRegistrationRequest

/**
 * One row per registration request; tapping the row passes the whole request to onClick, not just
 * an id.
 */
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
        image = {
            ListCellImage(
                imageUrl = registrationRequest.imageUrl
            )
        },
        content = {
            DefaultListCellTitleWithLabelAndSubtitle(
                title = registrationRequest.title,
                modifier = Modifier.weight(1f),
                label = {
                    StatusLabel(registrationRequest.registrationStatus.displayName(), null)
                },
                subtitle = registrationRequest.subtitle
            )
        }
    )
}
