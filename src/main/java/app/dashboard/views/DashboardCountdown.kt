/*
 * Draws a card that counts down to the timestamp in a Countdown, showing days, hours, minutes and
 * seconds plus an optional subtitle, and reports through a callback when the countdown ends. A
 * launched effect wakes on whole-second boundaries and feeds the remaining milliseconds into a
 * remembered CountdownTimer, whose getters supply the digit strings. The card's measured size sets
 * the height of a colored band behind its top quarter. All four clock parts share one font-size
 * state, and any part whose digits overflow shrinks it for every part.
 */
package app.dashboard.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.config.Countdown
import app.core.AppDimens
import app.main.StringIds
import app.compose.extensions.coloredShadow
import app.compose.extensions.withDensity
import ui.theme.AppTheme
import kotlinx.coroutines.delay

/**
 * The callback gets true if the target time had already passed when the effect started, and false
 * if the countdown ran out while the card was shown.
 */
@Composable
fun DashboardCountdown(
  dashboardCountdown: Countdown,
  onCountdownFinished: (Boolean) -> Unit
) {
  Box(
    contentAlignment = Alignment.Center,
    modifier = Modifier
      .fillMaxWidth()
  ) {
    // The Column's onSizeChanged writes this value. It starts at zero, so the band has no height
    // until the first measurement.
    val componentSize = remember { mutableStateOf(IntSize.Zero) }
    val countdownTimer = remember { CountdownTimer() }

    // Keyed on Unit, so the effect starts once per entry into composition and is not restarted
    // when a new dashboardCountdown is passed in.
    LaunchedEffect(Unit) {
      var millisecondsToGo=countdownTimer.millisUntil(dashboardCountdown.timestamp)
      countdownTimer.updateRemaining(millisecondsToGo)
      if (millisecondsToGo <= 0) {
        onCountdownFinished(true)
      } else {
        // The loop stops once less than a full second remains, and then reports false without
        // waiting out that last fraction.
        while (millisecondsToGo >= 1000) {
          val currentTime = System.currentTimeMillis()
          // Rounds up to the next multiple of 1000 ms. For example, 12_345 gives 13_345 - 345 =
          // 13_000, a 655 ms delay; an exact 12_000 gives 13_000, a full second.
          val nextSecond = (currentTime + 1000) - (currentTime + 1000) % 1000
          delay(nextSecond - currentTime)
          millisecondsToGo=countdownTimer.millisUntil(dashboardCountdown.timestamp)
          countdownTimer.updateRemaining(millisecondsToGo)
        }
        onCountdownFinished(false)
      }
    }

    // Colored band behind the top quarter of the card
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .background(AppTheme.colors.headerBackground)
        .height(withDensity { (componentSize.value.height * 0.25f).toDp() })
    )

    // The size is measured after the outer horizontal padding, so the band's quarter is taken of
    // the card's own height, including its inner vertical padding.
    Column(
      modifier = Modifier
        .padding(horizontal = AppDimens.horizontalPadding)
        .fillMaxWidth()
        .onSizeChanged {
          componentSize.value = it
        }
        .coloredShadow(alpha = 0.07f, borderRadius = 5.dp, offsetY = 4.dp, blurRadius = 10.dp)
        .background(AppTheme.colors.surface, shape = RoundedCornerShape(5.dp))
        .clip(RoundedCornerShape(5.dp))
        .padding(horizontal = 25.dp)
        .padding(top = 12.dp, bottom = 20.dp),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // This state is shared by all four parts, so they keep one size. Nothing here makes it grow
      // again after it shrinks.
      val fontSize = remember { mutableStateOf(36.sp) }
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The singular label is used only when the day string is exactly "01".
        DashboardCountdownClockPart(textSize = countdownTimer.getDays(),
          title = stringResource(if(countdownTimer.getDays()=="01") StringIds.countdown_day else StringIds.countdown_days), fontSize = fontSize)
        DashboardCountdownClockPart(textSize = countdownTimer.getHours(), title = stringResource(StringIds.countdown_hours), fontSize = fontSize)
        DashboardCountdownClockPart(textSize = countdownTimer.getMinutes(), title = stringResource(StringIds.countdown_minutes), fontSize = fontSize)
        DashboardCountdownClockPart(textSize = countdownTimer.getSeconds(), title = stringResource(StringIds.countdown_seconds), fontSize = fontSize)
      }
      if(dashboardCountdown.subtitle.isNotEmpty()) {
        Spacer(modifier = Modifier.height(20.dp))
        Text(
          dashboardCountdown.subtitle,
          color = AppTheme.colors.text,
          modifier = Modifier.fillMaxWidth(),
          textAlign = TextAlign.Center,
          style = AppTheme.typography.body
        )
      }
    }
  }
}

/**
 * textSize is the digit string to show, not a measurement.
 */
@Composable
private fun DashboardCountdownClockPart(
  modifier: Modifier = Modifier,
  textSize: String,
  title: String,
  fontSize: MutableState<TextUnit>
) {
  Column(
    modifier = modifier,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Box(
      contentAlignment = Alignment.Center
    ) {
      Text(
        textSize,
        maxLines = 1,
        onTextLayout = { textLayoutResult: TextLayoutResult ->
          if (textLayoutResult.didOverflowWidth) {
            // Each overflowing layout scales the size by 0.9, for example 36sp to 32.4sp to
            // 29.16sp, and this repeats on relayout until the digits fit.
            fontSize.value = fontSize.value * 0.9
          }
        },
        style = AppTheme.typography.countdown.copy(
          color = AppTheme.colors.text,
          fontSize = fontSize.value,
          textAlign = TextAlign.Center
        )
      )
      // Invisible all-zero text of the same length sizes the box independently of the digits shown
      val placeholder = remember(textSize.length) { "".padStart(textSize.length, '0') }
      // The placeholder uses the same style and font size, and the Box takes the larger width of
      // its two children.
      Text(placeholder,
        modifier = Modifier
          .alpha(0.0f),
        maxLines = 1,
        style = AppTheme.typography.countdown.copy(
          color = AppTheme.colors.text,
          fontSize = fontSize.value,
          textAlign = TextAlign.Center
        )
      )
    }
    // The unit label sits below the digits, dimmed to 70% alpha.
    Text(
      title,
      color = AppTheme.colors.text.copy(alpha = 0.7f),
      textAlign = TextAlign.Center,
      style = AppTheme.typography.label
    )
  }
}
