package splitbill.creategroup

import app.imagepicker.ImagePickerImage
import wallet.CardItem

/**
 * What the first step of creating a split-bill group collects; the members step sends it along
 * with the chosen users.
 */
class CreateGroupParameters(
    val groupName: String,
    val description: String,
    val image: ImagePickerImage?,
    val memberCard: CardItem?,
    val termsAccepted: Boolean,
)
