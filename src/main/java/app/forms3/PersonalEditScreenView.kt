/*
 * Renders a profile-editing screen inside a view-hosted Compose tree: a scrollable column with the
 * profile picture header and the profile fields, a top bar, and a footer save button. Each entry
 * in fields is dispatched by its kind to a form-field composable bound to the shared formHandler;
 * entries of the remaining kinds render nothing. Fields that allow it get a visibility checkbox
 * whose choice is written into fieldVisibilities. All screen state lives in Compose state holders
 * read during composition, so setting them from outside recomposes the screen. The action
 * callbacks are plain lambdas that the host assigns and that are read only when a click happens.
 */
package app.forms3

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.ixvario.model.UserProfile
import app.compose.extensions.footerButton
import app.compose.extensions.nullIfEmpty
import app.compose.extensions.paddingBottomImeComparedToWindow
import app.config.ProfileConfig
import app.core.AlertDialog
import app.core.AppDimens
import app.form.FormField
import app.forms.FormViewModel
import app.forms.showFormCheckboxField
import app.forms.showFormCheckboxesField
import app.forms.showFormDatePickerField
import app.forms.showFormMultiLineTextField
import app.forms.showFormSingleLineTextField
import app.ui.compose.FormViewModelDialogs
import app.ui.compose.FormViewModelSheets
import app.ui.compose.ZMLabeledCheckBox
import app.ui.compose.ProfilePictureHeader
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.backButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.labeledField
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.R
import ui.theme.AppTheme
import java.io.File
import app.ui.compose.NavigationBackButton
import app.ui.compose.LabeledCheckBox
import ui.theme.BaseTheme

/**
 * Compose-hosted screen for editing the profile picture and the personal data fields.
 */
class PersonalEditScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormViewModel,
) : ComposeHostScreen(context, lifecycleOwner) {

    // --- Screen state ---

    /** The profile fields shown in the form. */
    val fields = mutableStateListOf<ProfileConfig.ProfileField>()
    /** Per-field visibility Booleans, keyed by `field.id2`. */
    val fieldVisibilities = mutableStateMapOf<String, Boolean>()
    /** Alert shown over the screen while it is visible. */
    var alertHandler by mutableStateOf<AlertDialog?>(null)
    /** The user whose image is shown in the header when no new image was chosen. */
    var user by mutableStateOf<UserProfile?>(null)
    /** The newly chosen image file; shown instead of the user's image. */
    var chosenImageFile by mutableStateOf<File?>(null)
    /** The load-Boolean that drives [animatedLoaderOverlay]. */
    private val loading = mutableStateOf(false)

    /**
     * Public view of the private loading state. Reading it during composition subscribes the
     * screen, so setting true from outside shows the loader overlay and setting false hides it.
     */
    var isLoading: Boolean
        get() = loading.value
        set(value) {
            // Writing the backing state, not a plain field, is what triggers recomposition.
            loading.value = value
        }

    // --- Action callbacks ---
    var onBackButtonClicked: () -> Unit = {}
    /**
     * Each click lambda calls through the property at click time, so reassigning these callbacks
     * after init still takes effect; the defaults do nothing.
     */
    var onSaveClicked: () -> Unit = {}
    /**
     * Invoked from the header's change-image action; picking the file and assigning
     * chosenImageFile is left to the caller.
     */
    var onChangeImageClicked: () -> Unit = {}

    init {
        // Gives the compose view match-parent width and height with margin-capable params before
        // it is handed to setupView.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        setupView(composeView)

        // Reads fields, fieldVisibilities, user, chosenImageFile, alertHandler and loading, so a
        // change to any of them recomposes the affected parts.
        composeView.setContent {
            BaseTheme {
                clearFocusIfKeyboardCloses()
                Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // One scroll state is shared by the app bar and the scrolling column, so the
                    // bar can react to the content's scroll offset.
                    val scrollState = rememberScrollState()

                    // The title slot is empty, so the bar shows only the back button.
                    AppBarAndStatusBar(
                        title = {},
                        scrollState = scrollState,
                    )
                    // weight(1f) gives this column the height left between the app bar and the
                    // save button, which keeps the button below the scrolling content. The IME
                    // bottom padding is applied before verticalScroll, so it sits outside the
                    // scrolled region.
                    Column(
                        Modifier.fillMaxSize().weight(1f)
                            .background(AppTheme.colors.background)
                            .paddingBottomImeComparedToWindow()
                            .verticalScroll(scrollState),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A newly chosen file wins over the stored image: with chosenImageFile
                        // set, the file is shown; with it null, user.imageUrl is used; with user
                        // also null, null is passed.
                        val imageFileOrUrl = chosenImageFile ?: user?.imageUrl
                        ProfilePictureHeader(
                            data = imageFileOrUrl,
                            onChangeImageClicked = { onChangeImageClicked() },
                        )
                        // Fields are drawn after the header, inside the same scroll area.
                        FormView()
                    }
                    // Enabled state follows formHandler.getIsFormValid() and is re-read on
                    // recomposition.
                    ZMButton(
                        modifier = Modifier.footerButton(),
                        enabled = formHandler.getIsFormValid(),
                        onClick = { onSaveClicked() },
                    )
                    {
                        // Button label from string resources; the click goes through
                        // onSaveClicked.
                        Text(text = stringResource(R.string.save))
                    }
                }

                // Form-handler driven overlays.
                FormViewModelSheets(formHandler)
                // Sheets and dialogs are driven entirely by formHandler's own state.
                FormViewModelDialogs(formHandler)
                // isLoading is read here, so the overlay follows every change to the loading
                // state.
                animatedLoaderOverlay(isLoading)

                // The safe call with == true treats a null handler and a hidden alert the same:
                // nothing is drawn.
                if (alertHandler?.isVisible == true) {
                    alertFromHandler(alertHandler!!)
                }
            }
        }
    }

    /** Top app bar with a back button; elevated once the content is scrolled. */
    @Composable
    private fun AppBarAndStatusBar(
        modifier: Modifier = Modifier,
        title: @Composable () -> Unit,
        scrollState: ScrollState,
    ) {
        // statusBarVisible becomes true once the scroll offset leaves 0, e.g. after scrolling by a
        // single pixel, and returns to false at the top.
        topAppBarAndStatusBar(
            modifier = modifier,
            title = title,
            navigationIcon = { NavigationBackButton { onBackButtonClicked() } },
            statusBarVisible = scrollState.value > 0,
        )
    }

    /** The padded form column holding the personal data section. */
    @Composable
    private fun FormView(modifier: Modifier = Modifier) {
        // The two padding calls add up at the bottom: vertical spacing plus the extra bottom
        // spacing, so with a spacing of 16dp the top gets 16dp and the bottom 32dp.
        Column(
            modifier.fillMaxWidth()
                .padding(horizontal = AppDimens.horizontalPadding(), vertical = AppDimens.spacing())
                .padding(bottom = AppDimens.spacing()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            // The section is the only child of this padded column.
            PersonalDataFormSection()
        }
    }

    /** The field list dispatch. */
    @Composable
    private fun PersonalDataFormSection(modifier: Modifier = Modifier) {
        // spacedBy places one spacing gap between adjacent field rows only, not before the first
        // or after the last.
        Column(
            modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(AppDimens.spacing()),
            horizontalAlignment = Alignment.Start
        ) {
            // Rows follow list order. Each rendered kind goes through ProfileFormField, so label,
            // description and visibility checkbox look the same for all of them.
            fields.forEach { field: ProfileConfig.ProfileField ->
                when (field.kind) {
                    is FormField.FieldKind.CheckboxFieldKind ->
                        ProfileFormField(field = field) {
                            // isFieldEditable is true only when readOnly equals false; if readOnly
                            // can be null, null also makes the field non-editable.
                            showFormCheckboxField(
                                ff = field,
                                kind = field.kind as FormField.FieldKind.CheckboxFieldKind,
                                formHandler = formHandler,
                                isFieldEditable = field.readOnly == false,
                            )
                        }

                    is FormField.FieldKind.CheckboxesFieldKind ->
                        ProfileFormField(field = field) {
                            // The multi-checkbox variant gets the same field, its narrowed kind
                            // and the shared formHandler.
                            showFormCheckboxesField(
                                ff = field,
                                kind = field.kind as FormField.FieldKind.CheckboxesFieldKind,
                                formHandler = formHandler,
                                isFieldEditable = field.readOnly == false,
                            )
                        }

                    is FormField.FieldKind.DatePickerFieldKind ->
                        ProfileFormField(field = field) {
                            // Date values are edited through formHandler like the other kinds.
                            showFormDatePickerField(
                                ff = field,
                                kind = field.kind as FormField.FieldKind.DatePickerFieldKind,
                                formHandler = formHandler,
                                isFieldEditable = field.readOnly == false,
                            )
                        }

                    is FormField.FieldKind.MultiLineTextFieldKind ->
                        ProfileFormField(field = field) {
                            // Multi-line text uses the same editability rule as the other kinds.
                            showFormMultiLineTextField(
                                ff = field,
                                kind = field.kind as FormField.FieldKind.MultiLineTextFieldKind,
                                formHandler = formHandler,
                                isFieldEditable = field.readOnly == false,
                            )
                        }

                    is FormField.FieldKind.SingleLineTextFieldKind ->
                        ProfileFormField(field = field) {
                            // Single-line text is the last rendered kind; every kind below it is
                            // skipped.
                            showFormSingleLineTextField(
                                ff = field,
                                kind = field.kind as FormField.FieldKind.SingleLineTextFieldKind,
                                formHandler = formHandler,
                                isFieldEditable = field.readOnly == false,
                            )
                        }

                    // These kinds produce no row at all, not even a label or a visibility
                    // checkbox. ImageUploadFieldKind is matched by equality rather than by type.
                    FormField.FieldKind.ImageUploadFieldKind -> {}
                    is FormField.FieldKind.PickerFieldKind -> {}
                    is FormField.FieldKind.StepperFieldKind -> {}
                    is FormField.FieldKind.MenuFieldKind -> {}
                    is FormField.FieldKind.DropdownFieldKind -> {}
                    is FormField.FieldKind.RadioButtonsFieldKind -> {}
                }
            }
        }
    }

    /**
     * Wraps one field view with its label, its optional description and, when allowed, a visibility checkbox,
     * stacked top to bottom.
     */
    @Composable
    fun ProfileFormField(
        modifier: Modifier = Modifier,
        field: ProfileConfig.ProfileField,
        fieldView: @Composable () -> Unit,
    ) {
        // Stacks the label-wrapped field view, then the optional description, then the optional
        // visibility checkbox.
        Column(modifier = modifier,
            horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // The caller's field view is drawn inside the labeled wrapper.
            labeledField(labelText = field.label) { fieldView() }

            // nullIfEmpty makes an empty description count as absent, so neither the 10dp spacer
            // nor the text appears for it.
            field.description?.nullIfEmpty()?.let {
                Spacer(Modifier.height(10.dp))
                // Description text is italic body text and fills the row width.
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth(),
                    style = AppTheme.typography.body,
                    color = AppTheme.colors.onSurface,
                    fontStyle = FontStyle.Italic,
                )
            }

            //visibility checkbox
            if (field.canChangeVisibility == true) {
                // Track the visibility switch
                val fieldId = field.id2
                // The initial value is read from fieldVisibilities once per fieldId; a missing key
                // starts unchecked. A different fieldId at this position re-reads the map.
                var fieldVisibility by remember(fieldId) { mutableStateOf(fieldVisibilities[fieldId] ?: false) }

                // On toggle the local state redraws the box, the map keeps the choice under id2,
                // and the form is marked changed and refreshed. A null visibilityCheckboxLabel
                // falls back to the generic string resource.
                ShowPersonalInfoCheckBox(
                    selected = fieldVisibility,
                    onSelectedChange = {
                        fieldVisibility = it
                        fieldVisibilities[field.id2] = it
                        formHandler.setHasChanges(true)
                        formHandler.refreshState()
                    },
                    label = field.visibilityCheckboxLabel ?: stringResource(R.string.field_visibility_label)
                )
            }
        }
    }

    /**
     * Stateless checkbox row preceded by a 10dp spacer: the caller owns the checked state and
     * decides what a toggle does.
     */
    @Composable
    private fun ShowPersonalInfoCheckBox(
        selected: Boolean,
        onSelectedChange: (Boolean) -> Unit,
        label: String
    ) {
        Spacer(Modifier.height(10.dp))

        // Zero spacing puts the label directly against the box, centred vertically; every toggle
        // is forwarded unchanged to onSelectedChange.
        LabeledCheckBox(
            checked = selected,
            spacing = 0.dp,
            verticalAlignment = Alignment.CenterVertically,
            onCheckedChange = { onSelectedChange(it) },
        ) { Text(text = label, style = AppTheme.typography.body) }
    }
}
