/*
 * Hosts a Compose form for writing a news post inside a view-based screen, keeping the title,
 * publication date, images and body as observable state properties that the composables read and
 * write directly. The init block sets the content once: a full-size box holding the form, a loader
 * overlay and a date picker alert, with the image picker and any alerts drawn above it. Photo
 * picking, date picking and the loading and picker flags all go through formHandler, and this
 * class only stores the results it hands back. Submit and back are replaceable callbacks, and
 * submit only invokes onSubmitButtonClicked, leaving the reading of the inputs to whoever sets it.
 */
package app.newspost

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import app.core.AlertHandler
import app.core.AppConfig
import app.core.AppDimens
import app.forms.FormViewModel
import app.ui.compose.DatePickerAlert
import app.ui.compose.ShowImagePicker
import app.imagepicker.ImagePickerImage
import app.imagepicker.ZMImagePicker
import app.imagepicker.LocalImagePickerImage
import app.main.StringIds
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.NavigationBackButton
import app.ui.compose.datePickerButton
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.labeledField
import app.ui.compose.alertFromHandler
import app.ui.compose.ZMButton
import app.ui.compose.LabeledTextField
import app.compose.extensions.footerButton
import nl.fentevex.base.screens.base.ComposeHostScreen
import ui.theme.provideTheme
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import app.ui.compose.BackButton

/**
 * View for creating a new news post.
 *
 * Fields:
 *   - title
 *   - publication date
 *   - optional images
 *   - text body
 */
class PostNewsScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Held as Compose state, so assigning a new handler, or null, recomposes the content and shows
     * or hides its alert.
     */
    var alertHandler: AlertHandler? by mutableStateOf(null)

    // Input fields
    var titleInput: TextFieldValue by mutableStateOf(TextFieldValue())
    /**
     * Null until the user picks a date, and BottomBar treats null as an incomplete form.
     */
    var publicationDateInput: LocalDate? by mutableStateOf(null)
    /**
     * Always replaced with a new list rather than mutated in place, so each change is a new state
     * value that triggers recomposition.
     */
    var imagesInput by mutableStateOf<List<ImagePickerImage>>(emptyList())
    var textInput: TextFieldValue by mutableStateOf(TextFieldValue())

    // Callbacks
    var onBackButtonClicked: () -> Unit = {}
    /**
     * Both default to no-ops, and the click lambdas read them at click time, so the owner can
     * assign them after construction.
     */
    var onSubmitButtonClicked: () -> Unit = {}

    init {
        // Fill entire screen
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)

        composeView.setContent {
            provideTheme {

                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Drawn first inside the box, so the loader overlay and date picker alert
                    // stack above the form.
                    Content()

                    // Loading overlay
                    AnimatedLoaderOverlay(formHandler.getIsPhotoLoading())

                    DatePickerAlert(formHandler)
                }

                // This alert comes from the screen's own alertHandler, while the one at the end
                // comes from formHandler, so both can be shown at once.
                if (alertHandler?.isVisible() == true) {
                    alertFromHandler(alertHandler!!)
                }

                // Each choice first hides the picker through formHandler, then either takes a
                // photo or asks for the gallery permission.
                ShowImagePicker(
                    visible = formHandler.getIsPickerVisible(),
                    onOutsidePressed = { formHandler.setPickerVisible(false) },
                    onCameraPressed = { formHandler.setPickerVisible(false); formHandler.pickPhoto() },
                    onGalleryPressed = { formHandler.setPickerVisible(false); formHandler.requestPermission() },
                )

                // Drawn last, so formHandler's alert sits above the picker and the screen's own
                // alert.
                formHandler.getAlertHandler()?.takeIf { it.isVisible }?.let { alertFromHandler(it) }
            }
        }
    }

    /**
     * Validates form and enables button.
     *
     * State source:
     * - text fields
     * - date picker
     */
    @Composable
    fun BottomBar() {
        // compute simple derived state from text fields and date
        val valid by remember {
            // Wrapped in remember, so it recomputes only when titleInput, textInput or
            // publicationDateInput change, and the button recomposes only when the result flips.
            // For example, title "A" with an empty body gives false, and typing one body character
            // with a date set gives true.
            derivedStateOf {
                // Only emptiness is checked, so a field holding just spaces counts as filled.
                val allFilled = listOf(titleInput, textInput).all { it.text.isNotEmpty() }
                allFilled && publicationDateInput != null
            }
        }
        ZMButton(
            onClick = { onSubmitButtonClicked() },
            modifier = Modifier.footerButton(),
            enabled = valid
        ) {
            Text(text = stringResource(StringIds.postNewsSubmit))
        }
    }

    /**
     * Main layout with scrollable content.
     */
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            TopBar()
            // weight(1f) gives this scrolling column all the height left between the top and
            // bottom bars, and the navigation bar and IME padding keep the fields clear of system
            // bars and the keyboard.
            Column(
                modifier = (
                    (
                        Modifier.weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(
                                horizontal = AppDimens.horizontal,
                                vertical = AppDimens.vertical
                            )
                    ).navigationBarsPadding()
                ).imePadding()
            ) {
                MainContent()
            }
            // Kept outside the scrolling column, so the submit button stays in view however long
            // the body grows.
            BottomBar()
        }
    }

    @Composable
    fun MainContent() {
        // Title input
        LabeledTextField(
            label = stringResource(StringIds.postNewsTitleLabel),
            required = true,
            value = titleInput,
            onValueChange = { titleInput = it },
        )

        Spacer(modifier = Modifier.height(AppDimens.vertical))

        // Date picker
        labeledField(
            labelText = stringResource(StringIds.postNewsDateLabel),
            star = true
        ) {
            // The button takes an OffsetDateTime, so the stored LocalDate is shown as midnight UTC
            // of that day.
            datePickerButton(
                time = publicationDateInput?.atStartOfDay(ZoneOffset.UTC)?.toOffsetDateTime(),
                onClick = { onDatePickerClick() }
            )
        }

        Spacer(modifier = Modifier.height(AppDimens.vertical))

        // Image picker
        labeledField(
            labelText = stringResource(StringIds.postNewsImagesLabel)
        ) {
            // The limit is read from the current user settings on each composition.
            ZMImagePicker(
                images = imagesInput,
                setImages = { newList ->
                    imagesInput = newList
                },
                limit = AppConfig.currentUserSettings.managerConfig.newsMaxNumberOfImages,
                onAddClicked = {
                    formHandler.choosePhoto { img ->
                        val newImages = imagesInput.toMutableList()
                        // The copy is made from imagesInput when the photo arrives, so changes
                        // made while picking are kept, and a null photo still reassigns an
                        // unchanged copy.
                        if (img != null) {
                            newImages.add(LocalImagePickerImage(img))
                        }
                        imagesInput = newImages
                    }
                }
            )
        }

        Spacer(modifier = Modifier.height(AppDimens.vertical))

        // Text input
        LabeledTextField(
            label = stringResource(StringIds.postNewsTextLabel),
            required = true,
            value = textInput,
            capitalization = KeyboardCapitalization.Sentences,
            singleLine = false,
            minLines = 5,
            onValueChange = { textInput = it }
        )
    }

    /**
     * Top bar with back navigation.
     */
    @Composable
    fun TopBar() {
        // The back button calls onBackButtonClicked, which is read when it is clicked.
        topAppBarAndStatusBar(
            title = {
                Text(text = stringResource(StringIds.postNewsScreenTitle))
            },
            navigationIcon = {
                BackButton(
                    onClick = { onBackButtonClicked() }
                )
            }
        )
    }

    /**
     * Opens a date picker and updates input state.
     */
    private fun onDatePickerClick() {
        // The picker opens on the stored date at midnight UTC, or on the current moment if no date
        // is set yet.
        val current = publicationDateInput?.atStartOfDay(ZoneOffset.UTC)?.toOffsetDateTime() ?: OffsetDateTime.now()
        // The callback keeps only the local date of the selection, dropping its time and offset,
        // then calls formHandler.refreshState.
        formHandler.showDatePicker(current) { selected ->
            publicationDateInput = selected.toLocalDate()
            formHandler.refreshState()
        }
    }
}
