/*
 * Renders an order summary screen for a list of chosen album photos inside a Compose host view,
 * and keeps the screen's state in observable fields that outside code sets: config, chosen member
 * card, loading flags and alert. The content is set once in init: an app bar, then a three-column
 * lazy grid, then a footer submit button. The grid holds a full-width header, one cell per photo,
 * and a full-width price and form block. Back, member-card and submit taps go to callback lambdas
 * that outside code must assign, because they do nothing by default. The submit button is enabled
 * only when the terms are accepted and a member card is set.
 */
package photoalbum.summary

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import app.main.R
import app.photoalbums.PhotoItem as AlbumPhoto
import app.photoalbums.PhotoAlbum
import app.core.AlertDialog
import app.core.AppDimens
import app.ui.compose.BackButton
import app.ui.compose.ZMButton
import app.ui.compose.LoaderOverlay
import app.ui.compose.MultiSelectInputField
import app.ui.compose.LabeledCheckBox
import app.ui.compose.topAppBarAndStatusBar
import app.ui.compose.ZMAlert
import app.ui.compose.ListSectionHeader
import app.compose.extensions.formatCurrency
import app.compose.extensions.footerButton
import ui.theme.AppTheme
import app.photoalbum.viewer.ImageWithOverlayUrl
import wallet.CardItem
import richtext.spans.RichText
import richtext.spans.rememberRichTextState
import nl.fentevex.base.screens.base.ComposeHostScreen

class OrderSummaryViewModel(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    private val photoAlbum: PhotoAlbum,
    private val selectedPhotos: List<AlbumPhoto>,
) : ComposeHostScreen(
    context,
    lifecycleOwner,
) {
    /**
     * Stays null until assigned. While it is null, or while its prices are null, the instruction
     * text and the price overview are not drawn.
     */
    var config: PhotoAlbumOrderSummaryConfig? by mutableStateOf(null)
    /**
     * Its title fills the member card field, and a non-null value is one of the two conditions for
     * enabling submit.
     */
    var selectedMemberCard: CardItem? by mutableStateOf(null)
    var termsAccepted: Boolean by mutableStateOf(false)
    /**
     * Either this flag or isSubmitting being true is enough to show the loader overlay.
     */
    var isLoading: Boolean by mutableStateOf(false)
    var isSubmitting: Boolean by mutableStateOf(false)
    /**
     * Drawn only while its isVisible is true.
     */
    var alertHandler by mutableStateOf<AlertDialog?>(null)

    /**
     * The derived state changes only when the card flips between null and non-null, so readers
     * recompose only on that change and not on every card swap.
     */
    private val hasSelectedMemberCard by derivedStateOf {
        selectedMemberCard != null
    }

    /**
     * Used in three places: the fixed column count, the full-row spans, and the row-edge index
     * math for the photo cells. Changing it keeps all three in step.
     */
    private val columnCount = 3

    /**
     * Each handler is an empty lambda until the owner assigns one, so taps before that have no
     * effect.
     */
    var onBackButtonClicked: () -> Unit = {}
    var onSelectMemberCardButtonClicked: () -> Unit = {}
    var onSubmitButtonClicked: () -> Unit = {}

    init {
        composeView.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setupView(composeView)
        // The content is set once. Later changes arrive only through recomposition driven by the
        // mutableStateOf fields above.
        composeView.setContent {
            provideTheme {
                SelectionGridContent()
            }
        }
    }

    @Composable
    private fun AppBarAndStatusBar(modifier: Modifier = Modifier, title: @Composable () -> Unit) {
        topAppBarAndStatusBar(
            modifier = modifier,
            title = title,
            navigationIcon = {
                BackButton(
                    onClick = {
                        onBackButtonClicked.invoke()
                    },
                )
            },
        )
    }

    @Composable
    private fun SelectionGridContent() {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            AppBarAndStatusBar(
                title = { Text(text = stringResource(R.string.order_summary_title)) },
            )

            LazyVerticalGrid(
                columns = GridCells.Fixed(columnCount),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(AppTheme.colors.background),
                contentPadding = PaddingValues(vertical = AppDimens.contentPadding),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // Spanning all columns puts the header on its own row, so photo index 0 always
                // starts a fresh row and the modulo checks below line up with real rows.
                item(span = { GridItemSpan(columnCount) }) {
                    SummaryHeaderItem()
                }
                itemsIndexed(selectedPhotos) { index, photo ->
                    val isFirstInRow = remember(index) { index % columnCount == 0 }
                    // With 3 columns, indices 0 and 3 are first in their row, 2 and 5 are last,
                    // and 4 is neither. A trailing partial row, such as index 4 of 5 photos, ends
                    // on a cell that is not marked last.
                    val isLastInRow = remember(index) { (index + 1) % columnCount == 0 }
                    PhotoItem(
                        photo = photo,
                        isFirstInRow = isFirstInRow,
                        isLastInRow = isLastInRow,
                    )
                }
                // Spans all columns, so it always starts on a new row after the last photo, even
                // when that photo row is only partly filled.
                item(span = { GridItemSpan(columnCount) }) {
                    PriceAndFormItem()
                }
            }

            ZMButton(
                modifier = Modifier.footerButton(),
                enabled = termsAccepted && hasSelectedMemberCard,
                onClick = {
                    onSubmitButtonClicked.invoke()
                },
            ) {
                Text(text = stringResource(R.string.order_summary_submit))
            }
        }
        // Emitted as a sibling after the Column rather than inside it.
        LoaderOverlay(isLoading || isSubmitting)
        if (alertHandler?.isVisible == true) {
            // The non-null assertion relies on the check just above, which reads the same state.
            ZMAlert(alertHandler!!)
        }
    }

    @Composable
    private fun SummaryHeaderItem() {
        Column {
            val instructionText = config?.instructionText
            // The spacer is tied to the text, so no gap appears above the section header when
            // there are no instructions.
            if (!instructionText.isNullOrEmpty()) {
                InstructionText()
                Spacer(Modifier.height(25.dp))
            }

            ListSectionHeader(
                title = stringResource(R.string.order_summary_selected_photos),
            )
        }
    }

    @Composable
    private fun InstructionText(modifier: Modifier = Modifier) {
        val instructionText = config?.instructionText ?: ""
        // The rich text state supplies both the annotated string and its inline content, and both
        // must be passed together to RichText.
        val richTextState = rememberRichTextState(text = instructionText)
        RichText(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = AppDimens.screenPadding),
            text = richTextState.annotatedString,
            inlineContent = richTextState.inlineContent,
        )
    }

    @Composable
    private fun PhotoItem(
        photo: AlbumPhoto,
        isFirstInRow: Boolean,
        isLastInRow: Boolean,
        modifier: Modifier = Modifier,
    ) {
        // Corners on the outer edges of a grid row stay square, inner corners are rounded.
        val startCornerRadius = remember(isFirstInRow) { if (isFirstInRow) 0.dp else 8.dp }
        val endCornerRadius = remember(isLastInRow) { if (isLastInRow) 0.dp else 8.dp }
        Box(
            modifier = modifier
                .fillMaxWidth()
                .clip(
                    RoundedCornerShape(
                        topStart = startCornerRadius,
                        topEnd = endCornerRadius,
                        bottomEnd = endCornerRadius,
                        bottomStart = startCornerRadius,
                    )
                )
        ) {
            // An aspect ratio of 1.5 makes each cell wider than it is tall. Crop fills that box
            // without letterboxing.
            ImageWithOverlayUrl(
                modifier = Modifier
                    .fillMaxSize()
                    .aspectRatio(1.5f),
                imageUrl = photo.image,
                contentScale = ContentScale.Crop,
            )
        }
    }

    @Composable
    private fun PriceAndFormItem() {
        Column {
            Spacer(Modifier.height(15.dp))

            PriceOverview()

            Spacer(Modifier.height(30.dp))

            Form()
        }
    }

    @Composable
    private fun PriceOverview(modifier: Modifier = Modifier) {
        // Keyed on config, so assigning a new config object recomputes both prices.
        val baseAmount = remember(config) { config?.basePrice }
        val amountPerItem = remember(config) { config?.pricePerItem }
        if (baseAmount != null && amountPerItem != null) {
            Column(modifier = modifier.padding(horizontal = AppDimens.contentPadding)) {
                val photoCount = selectedPhotos.size
                // Worked example: 4 photos at 2.5 each give 10.0.
                val photosAmount = remember(amountPerItem, photoCount) { selectedPhotos.size * amountPerItem }
                // The formatted per-item price and the photo count are inserted into the title
                // string, not shown in the price column.
                val formattedAmountPerItem = remember(amountPerItem) { amountPerItem.formatCurrency() }
                PriceOverviewRow(
                    title = stringResource(R.string.order_summary_photos_price, selectedPhotos.size, formattedAmountPerItem),
                    price = photosAmount,
                )
                PriceOverviewRow(
                    title = stringResource(R.string.order_summary_base_price),
                    price = baseAmount,
                )

                Divider(color = AppTheme.colors.divider)

                // Continuing the example, a base price of 5.0 plus 10.0 for the photos gives a
                // total of 15.0.
                val totalAmount = remember(baseAmount, photosAmount) { baseAmount + photosAmount }
                PriceOverviewRow(
                    title = stringResource(R.string.order_summary_total),
                    price = totalAmount,
                )
            }
        }
    }

    @Composable
    fun PriceOverviewRow(modifier: Modifier = Modifier, title: String, price: Double) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.screenPadding, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = AppTheme.colors.text,
                style = AppTheme.typography.body,
            )
            val formattedPrice = remember(price) { price.formatCurrency() }
            Text(
                text = formattedPrice,
                modifier = modifier.defaultMinSize(minWidth = 60.dp),
                color = AppTheme.colors.text,
                style = AppTheme.typography.bodyBold,
            )
        }
    }

    @Composable
    private fun Form() {
        Column(
            modifier = Modifier.padding(horizontal = AppDimens.screenPadding),
            horizontalAlignment = Alignment.Start,
        ) {
            // The field only reports the tap. The owner is expected to pick a card and assign
            // selectedMemberCard, which then shows its title here in place of the placeholder.
            MultiSelectInputField(
                label = stringResource(R.string.order_summary_member_card),
                value = selectedMemberCard?.title ?: "",
                placeholder = stringResource(R.string.order_summary_member_card_placeholder),
                onClick = {
                    onSelectMemberCardButtonClicked.invoke()
                },
            )

            Spacer(Modifier.height(30.dp))

            LabeledCheckBox(
                modifier = Modifier.align(Alignment.Start),
                checked = termsAccepted,
                onCheckedChange = { termsAccepted = it },
            ) {
                Text(text = stringResource(R.string.order_summary_accept_terms))
            }
        }
    }
}
