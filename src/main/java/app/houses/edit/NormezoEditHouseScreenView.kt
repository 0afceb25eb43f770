/*
 * Hosts a Compose screen for editing a guest house inside a view-based screen: a tappable photo
 * header, the house title and subtitle, a "full" checkbox, a free-text description and further
 * fields drawn from formHandler, with a save button pinned in a footer. The screen's own edits
 * (selected image, full flag, description) live in Compose state fields on the class, and each
 * edit also calls formHandler.setHasChanges(true). Save and back actions leave through callback
 * properties the owner assigns. One scroll state, plus the measured sizes of the top bar and
 * header, makes the top bar fade in as the header scrolls away.
 */
package app.houses.edit

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.R
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import app.ui.compose.NavigationBackButton
import app.ui.compose.labeledField
import app.ui.compose.formTextField
import app.ui.compose.LabeledCheckBox
import app.ui.compose.LoaderOverlay
import app.ui.compose.topAppBarAndStatusBarWithPartShadow
import app.ui.compose.ZMButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.core.AppDimens
import app.forms.showFormFieldsView
import app.forms.FormViewModel
import app.ui.compose.FormViewModelDialogs
import app.ui.compose.FormViewModelSheets
import app.events.GuestHouse
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import nl.fentevex.base.screens.base.ComposeHostScreen
import nl.fentevex.base.screens.textpage.titleRow
import nl.fentevex.base.screens.textpage.titleHeader
import ui.theme.AppTheme
import app.compose.extensions.footerButton
import app.compose.extensions.clearFocusOnClick
import app.compose.extensions.withDensity
import app.compose.extensions.applyOptions
import androidx.compose.ui.text.input.ImeAction
import java.io.File
import kotlin.math.min
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.BackButton
import app.ui.compose.FormField
import app.ui.compose.FormTextField

/**
 * The house supplies only its title and subtitle; other form state is read from or pushed to
 * formHandler.
 */
class NormezoEditHouseScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val house: GuestHouse,
    private val formHandler: FormViewModel,
) : ComposeHostScreen(context, lifecycleOwner) {
    /**
     * **************************************************************************************
     * Fields & Properties
     * **************************************************************************************
     */
    var selectedImage: ImagePickerImage? by mutableStateOf(null)
    /**
     * Starts false and is not filled from house here; being public, the owner can set it before
     * showing the screen or read it on save.
     */
    var isFull by mutableStateOf(false)


    /**
     * A TextFieldValue keeps the cursor and selection along with the text; it starts empty.
     */
    var description: TextFieldValue by mutableStateOf(TextFieldValue())

    // Saving is only possible once the photo has loaded and the form is valid and enabled
    private val canSave by derivedStateOf {
        // All three checks come from formHandler, so none of this view's own fields affect whether
        // saving is allowed.
        !formHandler.getIsPhotoLoading() && formHandler.getIsFormValid() && formHandler.getIsFieldsEnabled()
    }


    /**
     * Set by onSizeChanged on the top bar; it stays Zero until the first layout and feeds both the
     * scroll range and the height of the header gradient.
     */
    private var topBarSize by mutableStateOf(IntSize.Zero)
    /**
     * Set from the header box, whose 1.44 aspect ratio means a 1080px-wide screen gives a
     * 750px-tall header.
     */
    private var headerSize by mutableStateOf(IntSize.Zero)

    /**
     * **************************************************************************************
     * Setup
     * **************************************************************************************
     */
    var onBackButtonClicked: () -> Unit = {}
    /**
     * Both callbacks default to no-ops, so the buttons do nothing until the owner assigns them.
     */
    var onSaveButtonClicked: () -> Unit = {}

    init {
        // Match-parent layout params make the compose view fill its parent.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)

        with(composeView) {
            setContent {
                provideTheme {
                    Box(Modifier.fillMaxSize()) {
                        // Created once here so Content scrolls it and TopBar reads the same
                        // offset.
                        val scrollState = rememberScrollState()
                        TopBar(scrollState)
                        Content(scrollState)

                        // Declared after TopBar and Content inside the Box, so these overlays draw
                        // above the form; the loader shows while formHandler reports a photo
                        // loading.
                        clearFocusIfKeyboardCloses()
                        AnimatedLoaderOverlay(formHandler.getIsPhotoLoading())
                        FormViewModelSheets(formHandler)
                        FormViewModelDialogs(formHandler)
                    }
                }
            }
        }
    }

    /**
     * **************************************************************************************
     * Composables
     * **************************************************************************************
     */
    @Composable
    private fun TopBar(scrollState: ScrollState) {
        // Distance the content can scroll before the header is hidden behind the top bar
        val scrollRange by remember { derivedStateOf { headerSize.height - topBarSize.height } }
        // With a 750px header and a 150px top bar the range is 600, so scrolling 300px gives 0.5
        // and 900px is clamped to 1; a range of zero or less (such as before layout) yields 0
        // instead of dividing by zero.
        val progress by remember {
            derivedStateOf {
                if (scrollRange <= 0f) 0f else min(1f, scrollState.value.toFloat() / scrollRange)
            }
        }
        // The shadow appears only once the header has scrolled fully under the top bar.
        val isCollapsed by remember { derivedStateOf { progress == 1f } }

        // The top bar's size is measured here for the scroll range; its background alpha follows
        // progress, so it is transparent over the photo at the top and opaque once collapsed.
        topAppBarAndStatusBarWithPartShadow(
            modifier = Modifier.fillMaxWidth().onSizeChanged { topBarSize = it },
            navigationIcon = {
                BackButton(onClick = { onBackButtonClicked() })
            },
            backgroundColor = AppTheme.colors.topBar.copy(alpha = progress),
            shadowAlpha = if (isCollapsed) 1f else 0f,
        )
    }

    @Composable
    private fun Content(scrollState: ScrollState) {
        // The scrolling column takes the remaining height through weight(1f), which keeps the save
        // button fixed below it instead of scrolling away.
        Column(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(AppTheme.colors.background)
                    .clearFocusOnClick()
                    .verticalScroll(scrollState)
            ) {
                // The header comes first in the scrolling column, which is why its height sets how
                // far content scrolls before the top bar collapses.
                HeaderView()
                titleHeader(
                    Modifier.fillMaxWidth(),
                    false,
                    { titleRow(title = house.title) },
                    house.subtitle,
                )
                Form()
            }

            val focusManager = LocalFocusManager.current
            // Focus is cleared before onSaveButtonClicked runs, so any field being edited loses
            // focus and the keyboard closes first.
            ZMButton(
                onClick = {
                    focusManager.clearFocus()
                    onSaveButtonClicked()
                },
                modifier = Modifier.footerButton(),
                enabled = canSave,
                content = { BasicText(stringResource(R.string.save)) },
            )
        }
    }

    @Composable
    private fun HeaderView() {
        // Tapping anywhere on the header opens the picker through formHandler; a null file leaves
        // both the image and the change flag untouched.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.44f)
                .onSizeChanged { headerSize = it }
                .clickable {
                    formHandler.choosePhoto { file: File? ->
                        if (file != null) {
                            selectedImage = LocalImagePickerImage(file)
                            // The photo is kept in this view, so marking the change is the only
                            // signal formHandler gets of it.
                            formHandler.setHasChanges(true)
                        }
                    }
                }
        ) {
            val context = LocalContext.current

            // With no picked image the request data is null and the theme's placeholder resource
            // is passed through applyOptions; Crop fills the box edge to edge. The dark gradient
            // beneath it spans the top bar's height plus 20dp, so a 56dp bar gets a 76dp fade.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(selectedImage?.source)
                    .applyOptions(AppTheme.images.placeholderRes, contentScale = Scale.FILL)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )

            // Darkens the top of the image behind the top bar
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(withDensity { topBarSize.height.toDp() } + 20.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Black.copy(alpha = 0.6f), Color.Black.copy(alpha = 0f))
                        )
                    )
            )

            // The edit icon is a 28dp light-gray circle tinted with the primary colour in the
            // bottom-end corner; it has no click of its own, since the whole header is clickable.
            Image(
                painter = painterResource(R.drawable.ic_edit_image),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 19.dp, bottom = 15.dp)
                    .size(28.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.LightGray)
                    .padding(1.dp)
                    .align(Alignment.BottomEnd),
                colorFilter = ColorFilter.tint(AppTheme.colors.primary),
            )
        }
    }

    @Composable
    private fun Form() {
        // Any toggle marks the form changed without comparing to the starting value, so toggling
        // twice still leaves hasChanges true.
        LabeledCheckBox(
            checked = isFull,
            onCheckedChange = {
                isFull = it
                formHandler.setHasChanges(true)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .padding(horizontal = AppDimens.horizontalPadding),
            padding = PaddingValues(vertical = 4.dp),
            labelContent = { BasicText(stringResource(R.string.house_full_label)) },
        )

        labeledField(
            modifier = Modifier
                .padding(top = AppDimens.verticalSpacing)
                .padding(horizontal = AppDimens.horizontalPadding),
            labelText = stringResource(R.string.description),
        ) {
            // A multi-line field at least 130dp tall that keeps the keyboard's default action;
            // every keystroke flags the form as changed.
            FormTextField(
                modifier = Modifier.heightIn(min = 130.dp),
                value = description,
                onValueChange = {
                    description = it
                    formHandler.setHasChanges(true)
                },
                imeAction = ImeAction.Default,
                singleLine = false,
            )
        }

        // The remaining fields are drawn from formHandler's own state, so their edits are not
        // tracked by this view's fields.
        showFormFieldsView(
            Modifier
                .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalSpacing)
                .fillMaxWidth(),
            formHandler,
        )
    }
}
