/*
 * Hosts a Compose form for editing a bulletin item inside a view-based screen. Everything the UI
 * reads lives in Compose MutableState fields: text fields, chosen category and sender, images,
 * loading flag and alert. Outside code drives the form through these getters and setters, and each
 * write triggers recomposition. User actions go through replaceable lambda fields that start as
 * empty functions until the owner installs handlers with the setOn methods. Image picking is
 * delegated to formHandler, whose picker visibility and photo callbacks feed back into
 * chosenImageFilesState. The save button becomes enabled only once the required fields hold
 * values.
 */
package app.bulletin2

import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.ui.compose.NavigationBackButton
import app.ui.compose.clearFocusIfKeyboardCloses
import app.ui.compose.labeledField
import app.ui.compose.formTextField
import app.ui.compose.ZMButton
import app.ui.compose.MultiSelectInputField
import app.ui.compose.alertFromHandler
import app.ui.compose.AnimatedLoaderOverlay
import app.core.AlertDialog
import app.core.AppConfig
import app.core.AppDimens
import app.util.getStringResource
import app.forms.FormViewModel as FormHandler
import app.ui.compose.ShowImagePicker
import app.imagepicker.ImagePickerImage as ImageFile
import app.imagepicker.ZMImagePicker
import app.imagepicker.LocalImagePickerImage as LocalImageFile
import java.io.File
import app.compose.extensions.footerButton
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.main.R
import ui.theme.AppTheme
import ui.theme.provideTheme
import app.core.AlertHandler
import app.ui.compose.BackButton
import app.ui.compose.ClearFocusIfKeyboardCloses
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.FormField

class BulletinItemEditScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val formHandler: FormHandler,
    bulletinType: BulletinType
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Read by the composable to show the loader overlay over the whole form, and by isLoading for
     * outside callers.
     */
    private val loadingState = mutableStateOf(false) // State for animated loader

    /**
     * Null means no alert; the composable shows one only when a handler is set and its isShowing
     * flag is true.
     */
    private val alertHandlerState = mutableStateOf<AlertHandler?>(null)

    /**
     * Always replaced with a new list rather than mutated in place, because assigning a new value
     * is what makes the picker recompose.
     */
    private val chosenImageFilesState = mutableStateOf<List<ImageFile>>(emptyList())

    // notitie
    private val titleTextValue: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))
    /**
     * Starts empty, so save stays disabled until the user types non-blank text here.
     */
    private val descriptionTextValue: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(""))

    /**
     * Starts with the placeholder string as its actual text, so the category field shows that
     * wording as its value until someone writes a category name into this state.
     */
    private val categoryTextValue: MutableState<TextFieldValue> =
        mutableStateOf(TextFieldValue(getStringResource(context, R.string.bulletin_category_placeholder)))
    /**
     * A var because setSelectedCategory swaps in a caller's state object; the save-button check
     * reads whichever object the field holds at composition time.
     */
    private var selectedCategory: MutableState<BulletinCategory?> = mutableStateOf(null)
    private val selectedSender: MutableState<ItemSummary?> = mutableStateOf(null)

    /**
     * Computed once at construction, so later settings changes do not show or hide the sender
     * field. Example: a type that supports a sender while owner messages are disabled gives false,
     * hiding the field and dropping it from the save check.
     */
    private val senderRequired: Boolean = bulletinType.supportsSender && AppConfig.currentUserSettings.bulletinMessageOwnersEnabled

    /**
     * Defaults do nothing, so clicks that arrive before the owner wires handlers are silently
     * ignored.
     */
    private var onBackButtonClicked: () -> Unit = { noOpBackClicked() }
    private var onChangeCategoryClicked: () -> Unit = { noOpChangeCategoryClicked() }
    private var onChangeSenderClicked: () -> Unit = { noOpChangeSenderClicked() }
    private var onSaveClicked: () -> Unit = { noOpSaveClicked() }
    private var onAddImageClicked: () -> Unit = { noOpAddImageClicked() }
    private var onImagePickerCameraClicked: () -> Unit = { noOpImagePickerCameraClicked() }
    private var onImagePickerGalleryClicked: () -> Unit = { noOpImagePickerGalleryClicked() }
    private var onFormItemChanged: () -> Unit = { noOpFormItemChanged() }

    init {
        // -1 is MATCH_PARENT, so the compose view fills its parent in both directions.
        composeView.setLayoutParams(ViewGroup.MarginLayoutParams(-1, -1))
        setupView(composeView)
        composeView.setContent {
            provideTheme {
                BulletinItemEditContent()
            }
        }
    }

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun BulletinItemEditContent() {
        val focusManager = LocalFocusManager.current
        // isImeVisible needs the ExperimentalLayoutApi opt-in declared on this function.
        val keyboardCurrentlyOpen = WindowInsets.isImeVisible

        // Drop focus from the form fields once the keyboard is closed
        LaunchedEffect(keyboardCurrentlyOpen) {
            // LaunchedEffect restarts whenever the keyboard flag changes, and focus is cleared
            // only on the open-to-closed transition.
            if (!keyboardCurrentlyOpen) {
                focusManager.clearFocus()
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            topAppBarAndStatusBar(
                title = { Text(stringResource(R.string.bulletin_edit_title)) }
            )
            // weight(1f) gives the scrolling form all leftover height, keeping the save button
            // pinned below it. imePadding keeps the focused field above the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
                    .background(AppTheme.colors.background)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
            ) {
                formView()
            }

            // Example: a category is chosen, the title is "Hi" and the description is only spaces;
            // the blank description keeps save disabled. The sender is checked only when
            // senderRequired is true.
            val enableSaveButton =
                selectedCategory.value != null &&
                        (!senderRequired || selectedSender.value != null) &&
                        !descriptionTextValue.value.text.isBlank() &&
                        !titleTextValue.value.text.isBlank()

            ZMButton(
                onClick = { onSaveClicked() },
                modifier = Modifier.footerButton(),
                enabled = enableSaveButton
            ) {
                Text(stringResource(R.string.save))
            }
        }

        ClearFocusIfKeyboardCloses()

        // Visibility comes from formHandler. Each option first hides the sheet, then camera starts
        // a photo capture while gallery goes through a permission request.
        ShowImagePicker(
            visible = formHandler.getIsPickerVisible(),
            onOutsidePressed = { formHandler.setPickerVisible(false) },
            onCameraPressed = { formHandler.setPickerVisible(false); formHandler.pickPhoto() },
            onGalleryPressed = { formHandler.setPickerVisible(false); formHandler.requestPermission() },
        )

        animatedLoaderOverlay(
            isLoading = loadingState.value
        )

        // Read once into a local so the null check and the isShowing check use the same handler.
        val localAlertHandler = getAlertHandler()
        if (localAlertHandler?.isShowing == true) {
            alertFromHandler(
                localAlertHandler
            )
        }

    }

    @Composable
    private fun topAppBarAndStatusBar(modifier: Modifier = Modifier, title: @Composable () -> Unit) {
        // Fully qualified so it reaches the shared component instead of recursing into this
        // private function of the same name.
        app.ui.compose.topAppBarAndStatusBar(
            modifier = modifier,
            title = title,
            navigationIcon = {
                BackButton(
                    onClick = { onBackButtonClicked() }
                )
            },
        )
    }

    @Composable
    private fun formView(modifier: Modifier = Modifier) {
        Column(modifier = modifier) {

            personalDataFormSection()
        }
    }

    @Composable
    private fun personalDataFormSection(modifier: Modifier = Modifier) {
        // Start first formSection
        Column(
            modifier = modifier
                .fillMaxWidth()
                .background(AppTheme.colors.background)
                .padding(horizontal = AppDimens.screenPadding, vertical = AppDimens.verticalPadding)
        ) {

            // Category
            MultiSelectInputField(
                value = getCategoryTextValue().value.text,
                label = stringResource(R.string.bulletin_category_label),
                onClick = {
                    onChangeCategoryClicked()
                    onFormItemChanged()
                },
                placeholder = stringResource(R.string.choose_hint),
                enabled = true,
            )

            // The same 24dp gap separates every field in this section.
            Spacer(Modifier.height(24.dp))

            // Sender
            if (senderRequired) {
                // Rendered only when senderRequired is true; with no sender chosen, the
                // placeholder string is shown as the value. As with category, a click fires the
                // change handler and then the form-changed listener.
                MultiSelectInputField(
                    value = getSelectedSender().value?.title
                        ?: stringResource(R.string.bulletin_sender_placeholder),
                    label = stringResource(R.string.bulletin_sender_label),
                    onClick = {
                        onChangeSenderClicked()
                        onFormItemChanged()
                    },
                    placeholder = stringResource(R.string.bulletin_sender_placeholder),
                    enabled = true,
                )

                Spacer(Modifier.height(24.dp))
            }

            // Title
            labeledField(
                labelText = stringResource(R.string.bulletin_title),
            ) {
                // onValueChange stores the new value before notifying, so the form-changed
                // listener already sees the updated text.
                formTextField(
                    textFieldValue = getTitleTextValue().value,
                    onValueChange = {
                        getTitleTextValue().value = it
                        getOnFormItemChanged().invoke()
                    },
                    keyboardType = KeyboardType.Text,
                )
            }
            Spacer(Modifier.height(24.dp))

            // Description
            labeledField(
                labelText = stringResource(R.string.bulletin_description)
            ) {
                // Multi-line with a 130dp minimum height. ImeAction.Default lets Enter insert a
                // line break instead of moving focus.
                formTextField(
                    textFieldValue = getDescriptionTextValue().value,
                    modifier = Modifier.heightIn(min = 130.dp),
                    onValueChange = {
                        getDescriptionTextValue().value = it
                        getOnFormItemChanged().invoke()
                    },
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Default,
                    singleLine = false,
                )
            }

            Spacer(Modifier.height(24.dp))

            // Fotos
            labeledField(
                labelText = stringResource(R.string.bulletin_photos)
            ) {

                // Both the image list and the limit are read on every composition, so the picker
                // reflects outside changes to either.
                val chosenImageFiles = getChosenImageFiles()
                val maxImageCount = AppConfig.currentUserSettings.bulletinMaxNumberOfImages

                // Removals or reorders inside the picker come back through setImages. Additions go
                // through formHandler.choosePhoto, whose callback hands the file to
                // addChosenImage.
                ZMImagePicker(
                    images = chosenImageFiles,
                    setImages = { files ->
                        setChosenImageFiles(files)
                    },
                    limit = maxImageCount,
                    onAddClicked = {
                        formHandler.choosePhoto { file ->
                            addChosenImage(file)
                        }
                    }
                )
            }
        }
        // Sits outside the padded section column, adding bottom space below the photos field.
        Spacer(Modifier.height(AppDimens.verticalPadding))
    }

    /**
     * A null file, such as a cancelled pick, leaves the list unchanged. Otherwise a new list is
     * built, e.g. two images plus the file give a fresh three-item list, which triggers
     * recomposition.
     */
    private fun addChosenImage(file: File?) {
        if (file != null) {
            val newChosenImageFiles =
                getChosenImageFiles() + LocalImageFile(file)

            setChosenImageFiles(newChosenImageFiles)
        }
    }

    fun isLoading(): Boolean {
        return loadingState.value
    }

    fun getAlertHandler(): AlertHandler? {
        return alertHandlerState.value
    }

    fun getChosenImageFiles(): List<ImageFile> {
        return this.chosenImageFilesState.value
    }

    /**
     * Returns the state object itself, so callers can read or assign .value directly and the field
     * recomposes. The other text and selection getters below work the same way.
     */
    fun getTitleTextValue(): MutableState<TextFieldValue> {
        return this.titleTextValue
    }

    fun getDescriptionTextValue(): MutableState<TextFieldValue> {
        return this.descriptionTextValue
    }

    fun getCategoryTextValue(): MutableState<TextFieldValue> {
        return this.categoryTextValue
    }

    /**
     * Returns whichever state object is currently installed, possibly one supplied through
     * setSelectedCategory.
     */
    fun getSelectedCategory(): MutableState<BulletinCategory?> {
        return this.selectedCategory
    }

    fun getSelectedSender(): MutableState<ItemSummary?> {
        return this.selectedSender
    }

    /**
     * These getters hand back the currently installed lambdas, or the no-op defaults if nothing
     * was set.
     */
    fun getOnBackButtonClicked(): () -> Unit {
        return this.onBackButtonClicked
    }

    fun getOnChangeCategoryClicked(): () -> Unit {
        return this.onChangeCategoryClicked
    }

    fun getOnChangeSenderClicked(): () -> Unit {
        return this.onChangeSenderClicked
    }

    fun getOnSaveClicked(): () -> Unit {
        return this.onSaveClicked
    }

    fun getOnAddImageClicked(): () -> Unit {
        return this.onAddImageClicked
    }

    fun getOnImagePickerCameraClicked(): () -> Unit {
        return this.onImagePickerCameraClicked
    }

    fun getOnImagePickerGalleryClicked(): () -> Unit {
        return this.onImagePickerGalleryClicked
    }

    fun getOnFormItemChanged(): () -> Unit {
        return this.onFormItemChanged
    }

    /**
     * Passing null removes the alert on the next recomposition.
     */
    fun setAlertHandler(alertHandler: AlertHandler?) {
        this.alertHandlerState.value = alertHandler
    }

    /**
     * Called both by outside code and by the picker's setImages callback; the given list replaces
     * the current one entirely.
     */
    fun setChosenImageFiles(imageFiles: List<ImageFile>) {
        this.chosenImageFilesState.value = imageFiles
    }

    /**
     * Shows or hides the loader overlay; the composable reads this flag on each recomposition.
     */
    fun setLoading(loading: Boolean) {
        loadingState.value = loading
    }

    /**
     * Each setter replaces the stored lambda. Click sites call through the field, so a handler
     * installed after composition is still the one invoked.
     */
    fun setOnAddImageClicked(listener: () -> Unit) {
        this.onAddImageClicked = listener
    }

    fun setOnBackButtonClicked(listener: () -> Unit) {
        this.onBackButtonClicked = listener
    }

    fun setOnChangeCategoryClicked(listener: () -> Unit) {
        this.onChangeCategoryClicked = listener
    }

    fun setOnChangeSenderClicked(listener: () -> Unit) {
        this.onChangeSenderClicked = listener
    }

    fun setOnFormItemChanged(listener: () -> Unit) {
        this.onFormItemChanged = listener
    }

    fun setOnImagePickerCameraClicked(listener: () -> Unit) {
        this.onImagePickerCameraClicked = listener
    }

    fun setOnImagePickerGalleryClicked(listener: () -> Unit) {
        this.onImagePickerGalleryClicked = listener
    }

    fun setOnSaveClicked(listener: () -> Unit) {
        this.onSaveClicked = listener
    }

    /**
     * Replaces the state object rather than its value, so later reads of selectedCategory go to
     * the caller's object.
     */
    fun setSelectedCategory(selectedCategory: MutableState<BulletinCategory?>) {
        this.selectedCategory = selectedCategory
    }

    /**
     * Empty bodies serve as the default handlers assigned in the field initializers above.
     */
    private fun noOpBackClicked() {}

    private fun noOpChangeCategoryClicked() {}

    private fun noOpChangeSenderClicked() {}

    private fun noOpSaveClicked() {}

    private fun noOpAddImageClicked() {}

    private fun noOpImagePickerCameraClicked() {}

    private fun noOpImagePickerGalleryClicked() {}

    private fun noOpFormItemChanged() {}
}
