/*
 * Builds a full-screen Compose match screen: a title, two overlapping circular profile photos with
 * a heart badge, and two full-width buttons. All content is installed once in the init block
 * through composeView.setContent, reading the DatingSwipeMatch passed to the constructor. Button
 * clicks go through getters to two callback fields that start as no-op functions, and callers
 * replace them with the setters. Because each onClick lambda calls the getter at click time, a
 * callback set after construction still takes effect without recomposing.
 */
package app.drasalix

import ui.theme.provideTheme
import android.content.Context
import android.view.ViewGroup
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import coil.request.ImageRequest
import nl.fentevex.base.screens.base.ComposeHostScreen
import app.core.AppDimens
import app.compose.extensions.applyOptions
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme
import app.ui.compose.ZMButton
import app.ui.compose.ZMIcon

/**
 * The datingSwipeMatch parameter is not kept as a property and is read only inside the setContent
 * block built in init.
 */
class DatingSwipeMatchScreenView(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    datingSwipeMatch: DatingSwipeMatch
) : ComposeHostScreen(context, lifecycleOwner) {

    /**
     * Defaults to a private no-op so a click before any setter call does nothing.
     */
    private var onBackButtonClicked: () -> Unit = ::noOpBackClick
    private var onGoToMatchesButtonClicked: () -> Unit = ::noOpGoToMatchesClick
    /**
     * Inner diameter of each profile photo; the 10dp border padding in profileCircleImage makes
     * each circle 170dp across.
     */
    private val imageSize = 150.dp

    init {
        // MATCH_PARENT in both directions makes the compose view fill its parent.
        composeView.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        setupView(composeView)
        composeView.setContent {
            provideTheme {
                CompositionLocalProvider(LocalContentColor provides AppTheme.colors.text) {
                    // Background comes before systemBarsPadding, so the colour extends under the
                    // system bars while the content is inset from them.
                    Column(
                        modifier = Modifier
                            .background(AppTheme.colors.background)
                            .systemBarsPadding()
                    ) {
                        // weight(1f) gives this column all height the button column leaves, so the
                        // title and images are centred in the remaining space.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(id = StringIds.MATCH_TITLE),
                                style = AppTheme.typography.headline
                            )

                            // Both profile images overlap, with the heart badge below their centre
                            Box(
                                contentAlignment = Alignment.Center
                            ) {
                                // A null participant yields an empty string as the image data
                                // instead of a URL.
                                val me = datingSwipeMatch.me
                                // The Box is as wide as the widest child, 170 + 120 = 290dp. This
                                // circle sits in the left 170dp and the next one starts at 120dp,
                                // so the two overlap by 50dp.
                                profileCircleImage(
                                    modifier = Modifier.padding(end = 120.dp),
                                    image = me?.imageUrl ?: ""
                                )

                                val other = datingSwipeMatch.other
                                // Drawn after the first image, so its background-coloured border
                                // is painted over the overlapping part of the left photo.
                                profileCircleImage(
                                    modifier = Modifier.padding(start = 120.dp),
                                    image = other?.imageUrl ?: ""
                                )

                                // With 150dp top padding and 80dp size this child is 230dp tall.
                                // The 170dp photos are centred in it at 30 to 200dp, and the badge
                                // spans 150 to 230dp, so it covers their lower 50dp.
                                Box(
                                    modifier = Modifier
                                        .padding(top = 150.dp)
                                        .background(AppTheme.colors.text, CircleShape)
                                        .size(80.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    ZMIcon(
                                        drawableResId = Icons.HEART,
                                        tintColor = AppTheme.colors.primary,
                                    )
                                }
                            }
                        }

                        Column(
                            modifier = Modifier.padding(
                                horizontal = AppDimens.screenHorizontalPadding,
                                vertical = AppDimens.screenVerticalPadding
                            ),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The getter runs at click time, so whatever callback the setter
                            // installed most recently is the one invoked.
                            ZMButton(
                                onClick = {
                                    getOnGoToMatchesButtonClicked().invoke()
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(text = stringResource(id = StringIds.GO_TO_MATCHES))
                            }

                            ZMButton(
                                onClick = {
                                    getOnBackButtonClicked().invoke()
                                },
                                modifier = Modifier.fillMaxWidth(),
                                border = BorderStroke(1.dp, LocalContentColor.current),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    backgroundColor = Color.Transparent,
                                    contentColor = LocalContentColor.current
                                )
                            ) {
                                Text(text = stringResource(id = StringIds.BACK))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The ring is a border on the wrapping Box. The image is padded inward by the same width, so a
     * background-coloured ring surrounds each photo and separates it from the one it overlaps.
     */
    @Composable
    fun profileCircleImage(
        modifier: Modifier = Modifier,
        image: String
    ){
        val borderWidth = 10.dp
        Box(
            modifier = modifier
                .border(borderWidth, AppTheme.colors.background, CircleShape)
        ) {
            // Crop fills the clipped circle without letterboxing. The null contentDescription
            // leaves the photo without a spoken label.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(image)
                    .applyOptions(AppTheme.images.placeholderRes, false)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .padding(borderWidth)
                    .clip(CircleShape)
                    .size(imageSize),
                contentScale = ContentScale.Crop
            )
        }
    }

    fun getOnBackButtonClicked(): () -> Unit {
        return onBackButtonClicked
    }

    fun getOnGoToMatchesButtonClicked(): () -> Unit {
        return onGoToMatchesButtonClicked
    }

    /**
     * Replaces the back callback. No recomposition is needed because the button lambda reads it
     * through the getter.
     */
    fun setOnBackButtonClicked(value: () -> Unit) {
        onBackButtonClicked = value
    }

    /**
     * Replaces the go-to-matches callback. Like the back setter, it takes effect on the next
     * click.
     */
    fun setOnGoToMatchesButtonClicked(value: () -> Unit) {
        onGoToMatchesButtonClicked = value
    }

    /**
     * Default target of the back callback until setOnBackButtonClicked is called.
     */
    private fun noOpBackClick() { }

    private fun noOpGoToMatchesClick() { }
}
