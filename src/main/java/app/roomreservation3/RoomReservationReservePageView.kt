/*
 * Renders a room reservation page whose main body appears only when viewModel.roomReservation is
 * non-null: a scrollable column with image header, title, rich text and two selection fields, with
 * a reserve button below it outside the scroll. The two input strings and three action lambdas
 * live on the view and are assigned by callers; the page only displays the strings and invokes the
 * lambdas. The loader overlay and any alert from viewModel.dialogState are drawn over the page
 * whether or not a reservation is present.
 */
package app.roomreservation3

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.extensions.footerButton
import app.compose.extensions.withDensity
import app.core.AppConfig
import app.core.AppDimens
import app.screens.base.CheckInPageContent
import app.main.R
import app.ui.compose.ZMButton
import app.ui.compose.alertFromHandler
import app.ui.compose.animatedLoaderOverlay
import app.ui.compose.labeledField
import app.ui.compose.MultiSelectInputField
import app.ui.compose.verticalScrollbar
import nl.fentevex.base.screens.textpage.imageHeader
import nl.fentevex.base.screens.textpage.titleRow
import richtext.spans.RichText
import richtext.spans.rememberRichTextState
import app.ui.compose.AnimatedLoaderOverlay

class RoomReservationReservePageView(
    val viewModel: RoomReservePageViewModel,
    private val showFooter: Boolean
) : CheckInPageContent {

    /**
     * Held by the instance rather than remembered, so the scroll position lasts as long as this
     * object; the scrollbar and verticalScroll share it so both track the same offset.
     */
    val scrollState = ScrollState(0)
    /**
     * Drives the loader overlay; being Compose state, setting it from outside recomposes the page.
     */
    var dialogVisible by mutableStateOf(false)
    /**
     * Read once at construction, so a later change to the setting does not affect an existing
     * page; when true the image header gets a null indicator offset.
     */
    private val hideTopInset = AppConfig.currentUserSettings.roomReservationsListEnabled

    // State properties for input fields
    var primaryInput by mutableStateOf("")
    /**
     * Both inputs are Compose state, so assigning them recomposes the fields and re-evaluates the
     * footer button's enabled flag.
     */
    var secondaryInput by mutableStateOf("")

    // Event handlers
    var onFirstAction: () -> Unit = {}
    /**
     * Each click handler wraps the property in a lambda and reads it at click time, so reassigning
     * an action after composition takes effect without recomposition.
     */
    var onSecondAction: () -> Unit = {}
    var onFooterAction: () -> Unit = {}

    @Composable
    override fun Content() {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With no reservation nothing is laid out here, but the overlay and alert below
                // still draw.
                if (viewModel.roomReservation != null) {
                    // weight(1f) gives the scroll area all height left after the footer, keeping
                    // the button pinned at the bottom.
                    val scrollModifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScrollbar(scrollState)
                        .verticalScroll(scrollState)

                    Column(
                        modifier = scrollModifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        renderImageHeader()
                        renderTitleHeader()
                        renderTextContent()
                        renderBelowTextContent()
                    }
                    // Placed after the scroll column so it is not scrolled with the content.
                    renderFooterContent()
                }
            }
            // Drawn after the Column inside the Box, so it sits on top of the page.
            AnimatedLoaderOverlay(dialogVisible, Color.Gray)
            handleAlert()
        }
    }

    // Separate render functions
    @Composable
    private fun renderImageHeader() {
        val imageModifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { viewModel.onSelectionChanged(it) }

        imageHeader(
            imageModifier,
            viewModel.roomReservation?.imageUrl,
            emptyList(),
            indicatorOffset = if (hideTopInset) null else withDensity { viewModel.offsetState.value.height.toDp() } + 20.dp
        )
    }

    @Composable
    private fun renderTitleHeader() {
        val modifier = Modifier.fillMaxWidth()

        Column(modifier.padding(horizontal = AppDimens.horizontalPadding, vertical = 10.dp)) {
            // A missing title renders as an empty title row rather than skipping it.
            val title = viewModel.roomReservation?.title ?: ""
            titleRow(title = title)
        }
    }

    @Composable
    private fun renderTextContent() {
        // The reservation text is treated as HTML; a missing text renders as empty rich text.
        val htmlText = viewModel.roomReservation?.text ?: ""
        val richTextState = rememberRichTextState(text = htmlText)

        val textModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppDimens.horizontalPadding)
            .padding(top = 5.dp, bottom = AppDimens.bottomPadding)

        RichText(
            textModifier,
            richTextState.annotatedString,
            inlineContent = richTextState.inlineContent
        )
    }

    @Composable
    private fun ColumnScope.renderBelowTextContent() {
        val modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppDimens.horizontalPadding)
            .padding(bottom = AppDimens.bottomPadding)

        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            labeledField(labelText = stringResource(R.string.reserve_primary_label)) {
                MultiSelectInputField(
                    value = primaryInput,
                    onClick = { onFirstAction() },
                    placeholder = stringResource(R.string.reserve_primary_placeholder),
                    enabled = true
                )
            }

            Spacer(Modifier.height(AppDimens.bottomPadding))

            // The second field only becomes active once the first one has a value
            labeledField(labelText = stringResource(R.string.reserve_secondary_label)) {
                MultiSelectInputField(
                    value = secondaryInput,
                    onClick = { onSecondAction() },
                    placeholder = stringResource(R.string.reserve_secondary_placeholder),
                    enabled = primaryInput.isNotEmpty()
                )
            }
        }
    }

    @Composable
    private fun renderFooterContent() {
        val buttonModifier = Modifier.footerButton(showFooter)

        // hasRequiredInputs is read during composition, so the button's enabled state follows
        // changes to either input.
        ZMButton(
            onClick = { onFooterAction() },
            modifier = buttonModifier,
            enabled = hasRequiredInputs()
        ) {
            Text(text = stringResource(R.string.reserve_button))
        }
    }

    @Composable
    private fun handleAlert() {
        // An alert is shown only while this page is the active tab and dialogState is visible. A
        // null dialogState counts as hidden.
        if (viewModel.active && viewModel.dialogState?.isVisible == true) {
            viewModel.dialogState?.also { alertState ->
                alertFromHandler(alertState)
            }
        }
    }

    /**
     * Only emptiness is checked, so a value made only of spaces counts as filled.
     */
    private fun hasRequiredInputs(): Boolean {
        return primaryInput.isNotEmpty() && secondaryInput.isNotEmpty()
    }

}
