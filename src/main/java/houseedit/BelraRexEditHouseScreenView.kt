/*
 * Shows an edit screen for one house inside a host view. A scrolling column holds the tappable
 * photo header, the title block, a multi-line description field and the form handler's own fields.
 * A save button stays fixed below the column, and the loader, sheets and dialogs are composed
 * after it. The picked image and the description text are public Compose state, so a change from
 * either side recomposes the screen. An edit to either one calls setHasChanges(true) on the form
 * handler. The save button's enabled state and the loader's visibility are read from the form
 * handler on each recomposition.
 */
package houseedit

import alnotix.BelraRexHouse
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.R
import app.compose.extensions.applyOptions
import app.compose.extensions.clearFocusOnClick
import app.compose.extensions.footerButton
import app.core.AppDimens
import app.forms.FormViewModel
import app.forms.showFormFieldsView
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.FormViewModelDialogs
import app.ui.compose.FormViewModelSheets
import app.ui.compose.NavigationBackButton
import app.ui.compose.ZMButton
import app.ui.compose.formTextField
import app.ui.compose.labeledField
import app.ui.compose.topAppBarAndStatusBar
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.textpage.titleHeader
import nl.fentevex.base.screens.textpage.titleRow
import ui.theme.AppTheme
import ui.theme.provideTheme

/**
 * Edit form of an intro-week house: its photo, description and the house's own fields from the
 * form handler, with a save button. Every edit marks the form handler changed.
 */
class BelraRexEditHouseScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val house: BelraRexHouse,
    private val formHandler: FormViewModel,
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Only a photo pick in Header sets this. The header's image request loads from its source and
     * passes the theme placeholder for the other cases.
     */
    var selectedImage: ImagePickerImage? by mutableStateOf(null)
    /**
     * A TextFieldValue holds the selection as well as the text, so the cursor position survives
     * recomposition.
     */
    var description: TextFieldValue by mutableStateOf(TextFieldValue())

    /**
     * Both callbacks default to doing nothing, so a tap has no effect until the owner assigns
     * them.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onSaveButtonClicked: () -> Unit = {}

    init {
        // Match-parent layout params make the compose view fill whatever container the host screen
        // is placed in.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The compose view goes through the base screen's setup before any content is set on it.
        setupView(composeView)
        composeView.setContent {
            // The theme wraps the whole tree, so the overlays below can resolve AppTheme values
            // just like the column can.
            provideTheme {
                Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
                    topAppBarAndStatusBar(
                        title = { Text(house.title) },
                        navigationIcon = { NavigationBackButton { onBackButtonClicked() } }
                    )
                    // weight(1f) gives this scrolling part all the height left after the app bar
                    // and the save button. The button therefore stays at the bottom while the
                    // content scrolls.
                    Column(
                        Modifier.weight(1f).clearFocusOnClick().verticalScroll(rememberScrollState())
                    ) {
                        Header()
                        titleHeader(
                            indicator = false,
                            titleRow = { titleRow(title = house.title) },
                            subtitle = house.subtitle
                        )
                        labeledField(
                            modifier = Modifier.padding(horizontal = AppDimens.horizontalPadding),
                            labelText = stringResource(R.string.description),
                        ) {
                            // Each change stores the new value in description and marks the form
                            // as changed.
                            formTextField(
                                modifier = Modifier.heightIn(min = 130.dp),
                                textFieldValue = description,
                                onValueChange = {
                                    description = it
                                    formHandler.setHasChanges(true)
                                },
                                singleLine = false,
                            )
                        }
                        // The form handler decides which extra fields appear here. This screen
                        // only supplies their padding.
                        showFormFieldsView(
                            Modifier.padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalSpacing),
                            formHandler,
                        )
                    }
                    // Enabled only while the handler is not loading and its fields are enabled.
                    // For example, a form that is loading keeps the button disabled even if its
                    // fields are enabled.
                    ZMButton(
                        onClick = { onSaveButtonClicked() },
                        modifier = Modifier.footerButton(),
                        enabled = !formHandler.getIsLoading() && formHandler.getIsFieldsEnabled(),
                    ) {
                        Text(stringResource(R.string.save))
                    }
                }
                // The overlay combines both loading flags. For example, with getIsLoading false,
                // getIsFieldsEnabled true and getIsPhotoLoading true, the overlay shows while the
                // save button stays enabled.
                AnimatedLoaderOverlay(formHandler.getIsLoading() || formHandler.getIsPhotoLoading())
                // The sheets and dialogs take their visibility and content from the form handler's
                // state.
                FormViewModelSheets(formHandler)
                FormViewModelDialogs(formHandler)
            }
        }
    }

    /** The house photo; a tap picks a new one, shown at once and sent on save. */
    @androidx.compose.runtime.Composable
    private fun Header() {
        // An aspect ratio of 1.44 is width over height, so a 360dp wide screen gives a photo area
        // about 250dp tall.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.44f)
                .clickable {
                    // The callback gets null when no file was picked. In that case nothing
                    // changes, so a cancelled pick does not mark the form as changed.
                    formHandler.choosePhoto { file ->
                        if (file != null) {
                            // Setting the Compose state recomposes Header, which builds a new
                            // request with the picked image's source.
                            selectedImage = LocalImagePickerImage(file)
                            formHandler.setHasChanges(true)
                        }
                    }
                }
        ) {
            // Crop fills the whole box and trims whatever overflows. The request is rebuilt on
            // every recomposition of Header.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(selectedImage?.source)
                    .applyOptions(AppTheme.images.placeholderRes, contentScale = Scale.FILL)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The modifier order matters here. The first padding insets the badge 19dp from the
            // end and 15dp from the bottom. Then a 28dp circle, since 50 percent corners make a
            // circle, is filled light gray. The last padding of 1dp sits inside that circle,
            // leaving a gray rim around the tinted icon.
            Image(
                painter = painterResource(R.drawable.ic_edit_image),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 19.dp, bottom = 15.dp)
                    .size(28.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.LightGray)
                    .padding(1.dp),
                colorFilter = ColorFilter.tint(AppTheme.colors.primary),
            )
        }
    }
}
