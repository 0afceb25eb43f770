/*
 * Hosts a Compose form for creating or editing an event, with a photo header, title, day, time
 * block, start and end time and description fields. In edit mode it also shows a "full" checkbox
 * and a delete action. The owner drives the screen by writing its public snapshot state: loading
 * flags, option lists, field values and the alert. It also assigns the three click callbacks, and
 * the composition re-renders from that state. The choices cascade: a new day clears the time
 * block, and a new time block clears both times and rebuilds their option lists through
 * resetTimeOptions. Each field edit and each picked photo calls formHandler.setHasChanges(true),
 * and submit is enabled only once the title and all four pickers are filled.
 */
package app.belrarex.event

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.core.AlertDialog
import app.core.AppDimens
import app.forms.FormViewModel
import app.ui.compose.FormViewModelSheets
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import alnotix.EventDayOption
import app.main.R
import ui.theme.AppTheme
import app.ui.compose.StateChangeEffect
import app.ui.compose.labeledField
import app.ui.compose.formTextField
import app.ui.compose.ZMLabeledCheckBox
import app.ui.compose.StateChangeEffectIgnoringInitial
import app.ui.compose.ZMButton
import app.ui.compose.zmDropdown
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.showAlertDialog
import app.ui.compose.NavigationDeleteButton
import app.ui.compose.alertFromHandler
import app.compose.extensions.footerButton
import app.compose.extensions.clearFocusOnClick
import app.compose.extensions.applyOptions
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.ui.compose.LabeledCheckBox
import app.ui.compose.FormField
import app.ui.compose.FormTextField

/**
 * A ComposeHostScreen whose mode picks the create or edit labels and decides whether the full
 * checkbox and the delete action appear; formHandler supplies photo picking, change tracking,
 * sheets, an alert and photo-loading state.
 */
class BelraRexCreateEditEventScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel,
    private val mode: EventFormScreen.Mode
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * isLoading drives an overlay drawn with a transparent background, while isLoadingOverlay
     * drives a second overlay with its default background; that second overlay is also shown while
     * formHandler reports a photo loading.
     */
    var isLoading by mutableStateOf(false)
    var isLoadingOverlay by mutableStateOf(false)
    /**
     * When both this alert and the form handler's alert are visible, HandleAlert shows only this
     * one.
     */
    var alertHandler: AlertDialog? by mutableStateOf(null)

    /**
     * These are snapshot lists, so adding to or clearing them recomposes the dropdowns that read
     * them; the start and end lists are refilled only by resetTimeOptions, not by user selection.
     */
    var dayOptions: SnapshotStateList<EventDayOption> = mutableStateListOf()
    var startTimeOptions: SnapshotStateList<EventDayOption.TimeSlot> = mutableStateListOf()
    var endTimeOptions: SnapshotStateList<EventDayOption.TimeSlot> = mutableStateListOf()
    /**
     * Until this becomes true, only the top bar and the overlays render; the form body fades in
     * and the edit-mode delete action appears once it is set.
     */
    var isContentVisible by mutableStateOf(false)
    var selectedImage by mutableStateOf<ImagePickerImage?>(null)

    /**
     * Shown and editable only in Edit mode; in Create mode nothing in this screen changes it.
     */
    var isFull by mutableStateOf(false)

    var titleTextFieldValue by mutableStateOf(TextFieldValue())
    var descriptionTextFieldValue by mutableStateOf(TextFieldValue())
    /**
     * dayOption, then timeBlock, then startTime and endTime form a chain in which the effects in
     * Form reset the later values whenever an earlier one changes.
     */
    var dayOption by mutableStateOf<EventDayOption?>(null)
    var timeBlock by mutableStateOf<EventDayOption.TimeBlock?>(null)
    var startTime by mutableStateOf<EventDayOption.TimeSlot?>(null)
    var endTime by mutableStateOf<EventDayOption.TimeSlot?>(null)

    /**
     * Description and isFull are not required. The title check is isNotEmpty, not isNotBlank, so a
     * title of " " with all four pickers set makes this true, while an empty title keeps submit
     * disabled whatever the pickers hold.
     */
    private val isFormComplete by derivedStateOf {
        titleTextFieldValue.text.isNotEmpty()
                && dayOption != null
                && timeBlock != null
                && startTime != null
                && endTime != null
    }

    /**
     * Default no-ops until the owner assigns them; back and delete fire from the top bar, and
     * submit fires from the footer button after focus is cleared.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onDeleteButtonClicked: () -> Unit = {}
    var submitButtonClicked: () -> Unit = {}

    /**
     * Children of the Box draw in order, so the overlays, sheets and alert composed after Content
     * sit on top of the form.
     */
    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // The scroll state is remembered inside setContent, so the scroll position
                    // survives recomposition.
                    Content(rememberScrollState())
                    clearFocusIfKeyboardCloses()
                    animatedLoaderOverlay(
                        isLoading = isLoading,
                        backgroundColor = Color.Transparent
                    )
                    // This overlay is visible if either flag is true, for example while a picked
                    // photo loads even when isLoadingOverlay is false.
                    animatedLoaderOverlay(
                        isLoading = isLoadingOverlay || formHandler.getIsPhotoLoading()
                    )
                    FormViewModelSheets(formHandler)
                    HandleAlert()
                }
            }
        }
    }

    /** Rebuilds the start and end time choices from the selected time block. */
    fun resetTimeOptions() {
        // Both lists are cleared first so slots from a previous block never linger; with a null
        // timeBlock they stay empty, which matches the disabled time dropdowns.
        startTimeOptions.clear()
        endTimeOptions.clear()
        timeBlock?.let {
            // The start list is built with expandSlots(false) and the end list with
            // expandSlots(true), so the two lists can differ for the same block.
            startTimeOptions.addAll(it.expandSlots(false))
            endTimeOptions.addAll(it.expandSlots(true))
        }
    }

    @Composable
    private fun HandleAlert() {
        // Only one alert renders at a time, and the screen's own alertHandler is checked before
        // the form handler's; if neither is visible, nothing is composed.
        when {
            alertHandler?.isVisible() == true -> {
                alertFromHandler(alertHandler!!)
            }

            formHandler.getAlertHandler()?.isVisible() == true -> {
                alertFromHandler(formHandler.getAlertHandler()!!)
            }
        }
    }

    /**
     * A full-width header with a 1.44 width-to-height ratio; tapping anywhere on it opens the
     * photo chooser, and the image fills and crops to the box.
     */
    @Composable
    private fun HeaderView() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.44f)
                .clickable {
                    // A null file leaves the current image unchanged. A picked file replaces
                    // selectedImage and marks the form changed, as text edits and the full checkbox
                    // do.
                    formHandler.choosePhoto { file ->
                        if (file != null) {
                            selectedImage =
                                LocalImagePickerImage(file)

                            formHandler.setHasChanges(true)
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The image request builder needs a Context, so it is read from the composition here.
            val context = LocalContext.current
            // With no selected image the data is null, and the theme placeholder set through
            // applyOptions is what the header shows.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(selectedImage?.source)
                    .applyOptions(AppTheme.images.placeholderRes, contentScale = Scale.FILL)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Modifier order matters here: the outer padding offsets the badge from the corner,
            // then it is sized to 28dp. It is clipped to a circle by 50 percent rounding and
            // filled white, and the 1dp inner padding insets the tinted icon inside that white
            // circle.
            Image(
                painter = painterResource(R.drawable.ic_change_image),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 19.dp, bottom = 15.dp)
                    .size(28.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .padding(1.dp)
                    .align(Alignment.BottomEnd),
                colorFilter = ColorFilter.tint(AppTheme.colors.icon)
            )
        }
    }

    @Composable
    private fun Form() {
        // Fields are stacked with 24dp between them, inside the shared horizontal and vertical app
        // padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(AppDimens.horizontalPadding, AppDimens.verticalPadding),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // Create mode adds nothing here; the full checkbox exists only when editing.
            when (mode) {
                EventFormScreen.Mode.Create -> Unit
                EventFormScreen.Mode.Edit -> {
                    LabeledCheckBox(
                        checked = isFull,
                        onCheckedChange = {
                            isFull = it
                            formHandler.setHasChanges(true)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        spacing = 18.dp,
                        padding = PaddingValues(0.dp),
                        labelContent = { Text(stringResource(R.string.event_full_label)) }
                    )
                }
            }

            // The title is required and is the one text input that isFormComplete checks.
            FormField(
                label = stringResource(R.string.event_title_label),
                required = true
            ) {
                FormTextField(
                    value = titleTextFieldValue,
                    onValueChange = {
                        titleTextFieldValue = it
                        formHandler.setHasChanges(true)
                    },
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next
                )
            }

            // A new day invalidates the chosen time block
            StateChangeEffectIgnoringInitial(key = dayOption, effect = { timeBlock = null })
            FormField(
                label = stringResource(R.string.event_day_label),
                required = true
            ) {
                // The options come straight from dayOptions, so the owner must fill that list
                // before the user can pick a day.
                zmDropdown(
                    selectedText = dayOption?.title ?: "",
                    placeholder = stringResource(R.string.select_placeholder),
                    options = dayOptions,
                    selectedOption = dayOption,
                    onSelectItem = {
                        dayOption = it
                        formHandler.setHasChanges(true)
                    }
                )
            }

            // A new time block invalidates the chosen times
            StateChangeEffectIgnoringInitial(key = timeBlock, effect = {
                startTime = null
                endTime = null
                resetTimeOptions()
            })
            // The derived state is remembered so that only a switch between null and non-null
            // recomposes readers; the time-block dropdown stays disabled until a day is chosen.
            val isDayOptionSelected by remember { derivedStateOf { dayOption != null } }
            FormField(
                label = stringResource(R.string.event_time_label),
                required = true
            ) {
                zmDropdown(
                    enabled = isDayOptionSelected,
                    selectedText = timeBlock?.title ?: "",
                    placeholder = stringResource(R.string.select_placeholder),
                    options = dayOption?.timeBlocks ?: emptyList(),
                    selectedOption = timeBlock,
                    onSelectItem = {
                        timeBlock = it
                        formHandler.setHasChanges(true)
                    }
                )
            }

            // Both time dropdowns unlock only after a time block is chosen, because their option
            // lists are empty until resetTimeOptions runs for that block.
            val isTimeBlockSelected by remember { derivedStateOf { timeBlock != null } }
            // This field reuses event_time_label, the same label as the time-block field above.
            FormField(
                label = stringResource(R.string.event_time_label),
                required = true
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each dropdown takes weight 1f, so the two split the row's width evenly
                    // around the dash, with 8dp gaps.
                    zmDropdown(
                        modifier = Modifier.weight(1f),
                        enabled = isTimeBlockSelected,
                        selectedText = startTime?.title ?: "",
                        placeholder = stringResource(R.string.select_placeholder),
                        options = startTimeOptions,
                        selectedOption = startTime,
                        onSelectItem = {
                            startTime = it
                            formHandler.setHasChanges(true)
                        }
                    )
                    // A plain separator between the start and end pickers; it has no input role.
                    Text(
                        text = "-",
                        color = AppTheme.colors.text,
                        style = AppTheme.typography.body
                    )
                    zmDropdown(
                        modifier = Modifier.weight(1f),
                        enabled = isTimeBlockSelected,
                        selectedText = endTime?.title ?: "",
                        placeholder = stringResource(R.string.select_placeholder),
                        options = endTimeOptions,
                        selectedOption = endTime,
                        onSelectItem = {
                            endTime = it
                            formHandler.setHasChanges(true)
                        }
                    )
                }
            }

            // The description is optional and is left out of isFormComplete; the field is
            // multi-line with a minimum height of 130dp.
            FormField(
                label = stringResource(R.string.event_description_label),
                required = false
            ) {
                FormTextField(
                    modifier = Modifier.heightIn(min = 130.dp),
                    value = descriptionTextFieldValue,
                    onValueChange = {
                        descriptionTextFieldValue = it
                        formHandler.setHasChanges(true)
                    },
                    keyboardType = KeyboardType.Text,
                    singleLine = false
                )
            }
        }
    }

    @Composable
    private fun TopBar() {
        // The title text follows the mode, and the back button is always present.
        ZMTopAppBarAndStatusBar(
            modifier = Modifier.fillMaxWidth(),
            title = {
                Text(
                    text = if (mode == EventFormScreen.Mode.Create) {
                        stringResource(R.string.create_event_title)
                    } else {
                        stringResource(R.string.edit_event_title)
                    },
                )
            },
            navigationIcon = {
                backButton(onClick = { onBackButtonClicked() })
            },
            actions = {
                if (isContentVisible) {
                    when (mode) {
                        EventFormScreen.Mode.Create -> Unit
                        EventFormScreen.Mode.Edit -> {
                            NavigationDeleteButton(onClick = { onDeleteButtonClicked() })
                        }
                    }
                }
            }
        )
    }

    @Composable
    private fun Content(scrollState: ScrollState) {
        // The top bar stays outside the animated block, so it shows even while the content is
        // hidden.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
        ) {
            TopBar()
            AnimatedVisibility(
                visible = isContentVisible,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Column(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Taking weight(1f) lets this scroll area fill the space left above the footer
                    // button, so the button stays pinned and visible while the form scrolls.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(AppTheme.colors.background)
                            .clearFocusOnClick()
                            .verticalScroll(scrollState)
                    ) {
                        HeaderView()
                        Form()
                    }
                    // The focus manager is read in composition because the onClick lambda runs
                    // outside it.
                    val focusManager = LocalFocusManager.current
                    ZMButton(
                        onClick = {
                            focusManager.clearFocus()
                            submitButtonClicked()
                        },
                        modifier = Modifier.footerButton(),
                        enabled = isFormComplete
                    ) {
                        // The button label follows the mode, while enabling follows isFormComplete
                        // for both modes.
                        when (mode) {
                            EventFormScreen.Mode.Create -> Text(stringResource(R.string.create_event_button))
                            EventFormScreen.Mode.Edit -> Text(stringResource(R.string.save_event_button))
                        }
                    }
                }
            }
        }
    }
}
