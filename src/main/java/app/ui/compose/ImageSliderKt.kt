/*
 * Shows remote images in a swipeable horizontal pager that fills a box of the given aspect ratio
 * and casts a soft shadow. Each page loads its URL through Coil, with a surface-colored
 * placeholder, and reports the tapped URL. A fixed gradient darkens the pager's lower edge, where
 * the page dots appear when there is more than one image. An optional fade strip and the caller's
 * overlay are drawn last, above the pager, in the outer box's scope.
 */
package app.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.toArgb
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.HorizontalPagerIndicator
import com.google.accompanist.pager.rememberPagerState
import app.compose.extensions.applyOptions
import app.compose.extensions.drawColoredShadow
import ui.theme.AppTheme

@OptIn(ExperimentalPagerApi::class)
@Composable
fun ImageSlider(
   modifier: Modifier = Modifier,
   aspectRatio: Float = 3f / 2f,
   imageUrls: List<String>,
   bottomFadeHeight: Dp? = null,
   overlay: (@Composable BoxScope.() -> Unit)? = null,
   onImageClicked: (String) -> Unit,
) {

   // Read once during composition and reused by every page's ImageRequest builder.
   val context = LocalContext.current
   // Shared by the pager and the indicator so the dots track the current page, and remembered so
   // the position survives recomposition.
   val pagerState = rememberPagerState()

   // The height follows from the width, so a 300dp-wide slider with the default 3/2 ratio is 200dp
   // tall.
   Box(
      modifier = modifier
         .fillMaxWidth()
         .aspectRatio(aspectRatio)
         .drawColoredShadow(
            shadowRadius = 12.dp,
            offsetY = 2.dp,
            alpha = 0.2f
         ),
   ) {

      Box(
         modifier = Modifier
            .fillMaxSize()
      ) {

         // The page count equals the list size, so an empty list shows no pages, only the
         // gradient.
         HorizontalPager(
            count = imageUrls.size,
            modifier = Modifier
               .fillMaxSize(),
            state = pagerState,
            content = { page ->

               val imageRequest = ImageRequest
                  .Builder(context)
                  .data(imageUrls[page])
                  .placeholder(ColorDrawable(AppTheme.colors.surface.toArgb()))
                  .applyOptions(
                     contentScale = Scale.FILL
                  )
                  .build()

               AsyncImage(
                  model = imageRequest,
                  null,
                  Modifier
                     .fillMaxSize()
                     .clickable {
                        // The click hands back the URL of the page it belongs to rather than its
                        // index.
                        onImageClicked(imageUrls[page])
                     },
                  contentScale = ContentScale.Crop,
               )
            }
         )

         // Drawn after the pager so it darkens the images, from transparent to 30% black over the
         // bottom 50dp, and before the indicator so the dots stay on top.
         Box(
            modifier = Modifier
               .fillMaxWidth()
               .align(Alignment.BottomCenter)
               .height(50.dp)
               .background(
                  brush = Brush.verticalGradient(
                     colors = listOf(
                        Color.Black.copy(alpha = .0f),
                        Color.Black.copy(alpha = .3f)
                     )
                  )
               )
         )
         // With one image or none there is nothing to page through, so the dots are left out.
         if (imageUrls.size > 1) {
            HorizontalPagerIndicator(
               pagerState = pagerState,
               activeColor = AppTheme.colors.primary,
               inactiveColor = Color.LightGray,
               indicatorWidth = 10.dp,
               spacing = 8.dp,
               modifier = Modifier
                  .align(Alignment.BottomCenter)
                  .padding(bottom = 15.dp)
            )
         }
      }

      // Without an alignment it sits at the top of the outer box, darkest at the top edge and
      // fading out downward over bottomFadeHeight.
      if (bottomFadeHeight != null) {
         Box(
            modifier = Modifier
               .fillMaxWidth()
               .height(bottomFadeHeight)
               .background(
                  brush = Brush.verticalGradient(
                     colors = listOf(
                        Color.Black.copy(alpha = .6f),
                        Color.Black.copy(alpha = .0f)
                     )
                  )
               ),
         )
      }

      // Invoked last with the outer BoxScope, so the overlay draws above everything and can use
      // align within the slider's bounds.
      overlay?.invoke(this)
   }
}
