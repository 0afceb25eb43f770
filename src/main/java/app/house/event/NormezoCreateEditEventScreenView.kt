/*
 * Renders a create-or-edit event form inside a Compose host view, with a header photo, title, day,
 * time block, start and end times, a description and, in edit mode only, a "full" checkbox. All
 * form values live in snapshot state fields on the class, so code holding the view can preload
 * them and read them back, while the composables below read and write the same fields. Selections
 * cascade: the day limits which time blocks are offered, and the time block decides the start and
 * end time lists, with effects that clear the later fields when an earlier one changes. The back,
 * delete and submit buttons call lambda fields that do nothing until someone assigns them.
 * Loaders, form-handler overlays and alerts are stacked above the content in one Box.
 */
package app.house.event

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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import app.ui.compose.ZMLabeledCheckBox
import app.ui.compose.AnimatedLoaderOverlay
import app.ui.compose.ZMButton
import app.ui.compose.zmDropdown
import app.ui.compose.labeledField
import app.ui.compose.topAppBarAndStatusBar
import components.alertFromHandler
import app.ui.compose.NavigationBackButton
import app.ui.compose.NavigationDeleteButton
import app.ui.compose.formTextField
import app.ui.compose.StateChangeEffectIgnoringInitial
import app.core.AlertDialog
import app.core.AppDimens
import app.house.event.EventCreateScreen.EventScreenMode
import app.events.EventDayOption
import app.compose.extensions.applyOptions
import app.compose.extensions.footerButton
import app.compose.extensions.clearFocusOnClick
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import app.ui.compose.FormHandlerOverlay
import app.forms.FormViewModel
import app.imagepicker.ImagePickerImage
import app.imagepicker.LocalImagePickerImage
import nl.fentevex.base.screens.base.ComposeHostScreen
import resources.R
import ui.theme.AppTheme
import app.ui.compose.LabeledCheckBox
import app.ui.compose.ZMTopAppBarAndStatusBar
import app.ui.compose.backButton

/**
 * The `FormViewModel` supplies the loading flag, alerts, photo picking and change tracking. `mode`
 * picks the title and button texts, and whether the checkbox and delete action are shown.
 */
class NormezoCreateEditEventScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel,
    private val mode: EventScreenMode
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * `isLoading` drives a loader with a transparent background. `isLoadingOverlay` drives the
     * second loader, which uses the overlay's default background.
     */
    var isLoading by mutableStateOf(false)
    var isLoadingOverlay by mutableStateOf(false)
    /**
     * This alert is checked before the form handler's alert in `HandleAlert`, so it wins when both
     * are visible.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)

    /**
     * Nothing in this class adds to `dayOptions`, so the day dropdown stays empty until code
     * holding the view fills it.
     */
    var dayOptions: SnapshotStateList<EventDayOption> = mutableStateListOf()
    /**
     * These two lists are only rebuilt by `updateTimeOptions`, never edited item by item.
     */
    var startTimeOptions: SnapshotStateList<EventDayOption.HalfHourSlot> = mutableStateListOf()
    var endTimeOptions: SnapshotStateList<EventDayOption.HalfHourSlot> = mutableStateListOf()

    /**
     * Starts false, so only the top bar shows until this is set. It also hides the delete action.
     */
    var isContentVisible by mutableStateOf(false)
    var selectedImage by mutableStateOf<ImagePickerImage?>(null)
    var isFull by mutableStateOf(false)

    var titleTextFieldValue by mutableStateOf(TextFieldValue())
    var descriptionTextFieldValue by mutableStateOf(TextFieldValue())
    var dayOption by mutableStateOf<EventDayOption?>(null)
    var timeBlock by mutableStateOf<EventDayOption.EventTimeSlot?>(null)
    var startTime by mutableStateOf<EventDayOption.HalfHourSlot?>(null)
    var endTime by mutableStateOf<EventDayOption.HalfHourSlot?>(null)

    /**
     * This is recomputed whenever a state it reads changes. The description and the full flag are
     * not required. A title of only spaces counts as filled. For example, title "A" with day,
     * block and start set but `endTime` null gives false, so submit stays disabled.
     */
    private val isFormValid by derivedStateOf {
        titleTextFieldValue.text.isNotEmpty() && dayOption != null && timeBlock != null && startTime != null && endTime != null
    }

    /**
     * These default to no-ops and must be assigned for the buttons to have any effect.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onDeleteButtonClicked: () -> Unit = {}
    var submitButtonClicked: () -> Unit = {}

    init {
        // Sizes the compose view to fill its parent before it is set up and given content.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setupView(composeView)

        composeView.setContent {
            provideTheme {
                // Box children draw in order, so the alert sits on top of the form-handler
                // overlay, both loaders and the form.
                Box(Modifier.fillMaxSize()) {
                    Content(rememberScrollState())
                    AnimatedLoaderOverlay(isLoading, Color.Transparent)
                    // Shows when either this view's own flag or the form handler reports loading.
                    AnimatedLoaderOverlay(isLoadingOverlay || formHandler.getIsLoading())
                    FormHandlerOverlay(formHandler)
                    HandleAlert()
                }
            }
        }
    }

    /**
     * Both lists are cleared first, so a null `timeBlock` leaves them empty rather than stale.
     * Start options come from `splitIntoHalfHours(false)` and end options from
     * `splitIntoHalfHours(true)`.
     */
    fun updateTimeOptions() {
        startTimeOptions.clear()
        endTimeOptions.clear()

        timeBlock?.let { time ->
            startTimeOptions.addAll(time.splitIntoHalfHours(false))
            endTimeOptions.addAll(time.splitIntoHalfHours(true))
        }
    }

    @Composable
    private fun HandleAlert() {
        // `when` takes the first true branch, so at most one alert is drawn per composition. The
        // `!!` in each branch follows a visibility check on the same value.
        when {
            alertHandler?.isVisible == true -> alertFromHandler(alertHandler!!)
            formHandler.getAlertHandler()?.isVisible == true -> alertFromHandler(formHandler.getAlertHandler()!!)
        }
    }

    /**
     * The box height is its width divided by 1.44; for example, 360dp wide gives 250dp tall.
     * Tapping anywhere in it opens the form handler's photo chooser.
     */
    @Composable
    private fun HeaderView() {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.44f)
                .clickable {
                    formHandler.choosePhoto { file ->
                        if (file != null) {
                            selectedImage = LocalImagePickerImage(file)
                            formHandler.setHasChanges(true)
                        }
                    }
                }
        ) {
            val context = LocalContext.current
            // Loads `selectedImage`'s source and crops it to fill the header. The theme
            // placeholder is passed through `applyOptions`.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(selectedImage?.source)
                    .applyOptions(AppTheme.images.placeholderRes, contentScale = Scale.FILL)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )

            // Round camera badge in the corner of the header image
            Image(
                painter = painterResource(R.drawable.ic_camera),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 19.dp, bottom = 15.dp)
                    .size(28.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .padding(1.dp)
                    .align(Alignment.BottomEnd),
                colorFilter = ColorFilter.tint(AppTheme.colors.iconTint)
            )
        }
    }

    /**
     * The title follows `mode`. The delete action appears only in Edit mode, and only once
     * `isContentVisible` is true.
     */
    @Composable
    private fun TopBar() {
        ZMTopAppBarAndStatusBar(
            modifier = Modifier.fillMaxWidth(),
            title = {
                when (mode) {
                    EventScreenMode.Create -> Text(stringResource(R.string.create_event_title))
                    EventScreenMode.Edit -> Text(stringResource(R.string.edit_event_title))
                }
            },
            navigationIcon = {
                backButton(onClick = { onBackButtonClicked() })
            },
            actions = {
                if (isContentVisible) {
                    when (mode) {
                        EventScreenMode.Create -> {}
                        EventScreenMode.Edit -> NavigationDeleteButton(onClick = { onDeleteButtonClicked() })
                    }
                }
            }
        )
    }

    @Composable
    private fun Content(scrollState: ScrollState) {
        Column(
            Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
        ) {
            TopBar()

            // The body fades in and out with `isContentVisible`, while the top bar stays visible
            // throughout.
            AnimatedVisibility(
                visible = isContentVisible,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Column(Modifier.fillMaxSize()) {
                    // Giving the scrollable column `weight(1f)` lets it take the leftover height,
                    // which keeps the submit button fixed below it instead of scrolling away.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(AppTheme.colors.background)
                            .clearFocusOnClick()
                            .verticalScroll(scrollState)
                    ) {
                        HeaderView()
                        Form()
                    }

                    val focusManager = LocalFocusManager.current
                    // Focus is cleared before `submitButtonClicked` runs, which releases the
                    // focused text field first. The button is disabled while `isFormValid` is
                    // false.
                    ZMButton(
                        onClick = {
                            focusManager.clearFocus()
                            submitButtonClicked()
                        },
                        modifier = Modifier.footerButton(),
                        enabled = isFormValid
                    ) {
                        Text(
                            stringResource(
                                if (mode == EventScreenMode.Create) R.string.create_event_button else R.string.save_event_button
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Fields are spaced 24dp apart. Every edit handler in this form also calls
     * `setHasChanges(true)` on the form handler.
     */
    @Composable
    private fun Form() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppDimens.horizontalPadding, vertical = AppDimens.verticalPadding),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            when (mode) {
                EventScreenMode.Create -> {}
                // This is shown only when editing. Toggling it updates `isFull` and marks the form
                // changed.
                EventScreenMode.Edit -> LabeledCheckBox(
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

            labeledField(labelText = stringResource(R.string.event_title_label), star = true) {
                // The keyboard starts sentences with capitals and offers Next as its action.
                formTextField(
                    textFieldValue = titleTextFieldValue,
                    onValueChange = {
                        titleTextFieldValue = it
                        formHandler.setHasChanges(true)
                    },
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Next
                )
            }

            // Picking another day invalidates the chosen time block
            StateChangeEffectIgnoringInitial(dayOption) {
                // Clearing the block here in turn triggers the `timeBlock` effect below. So
                // changing the day empties the block, the start time, the end time and both time
                // lists in one cascade.
                timeBlock = null
            }

            labeledField(labelText = stringResource(R.string.event_day_label), star = true) {
                // An empty string is shown when no day is chosen, so the placeholder can appear.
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

            // Picking another time block resets the start and end times and their options
            StateChangeEffectIgnoringInitial(timeBlock) {
                // After the two times are reset, `updateTimeOptions` rebuilds the lists from the
                // new block. If the block is null, both lists end up empty.
                startTime = null
                endTime = null
                updateTimeOptions()
            }

            // Wrapping this in `remember` keeps one derived state across recompositions. The time
            // block dropdown stays disabled until a day is picked.
            val isDaySelected by remember { derivedStateOf { dayOption != null } }
            labeledField(labelText = stringResource(R.string.event_time_label), star = true) {
                // Only the blocks of the selected day are offered, or none when no day is set.
                zmDropdown(
                    enabled = isDaySelected,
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

            // The start and end dropdowns stay disabled until a time block is picked.
            val isTimeBlockSelected by remember { derivedStateOf { timeBlock != null } }
            labeledField(labelText = stringResource(R.string.event_time_label), star = true) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The start and end dropdowns split the row width equally through
                    // `weight(1f)`, with 8dp between each and the dash.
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

                    Text(
                        "-",
                        color = AppTheme.colors.textSecondary,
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

            // The description is optional and is not checked by `isFormValid`. It is multi-line
            // with a minimum height of 130dp.
            labeledField(labelText = stringResource(R.string.event_description_label), star = false) {
                formTextField(
                    modifier = Modifier.heightIn(min = 130.dp),
                    textFieldValue = descriptionTextFieldValue,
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
}
