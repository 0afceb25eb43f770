package ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

/**
 * Text styles for the app theme.
 */
data class AppTypography(
    val fontFamily: FontFamily = FontFamily.Default,

    // Headings
    val headline: TextStyle = TextStyle(fontFamily = fontFamily, fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 30.sp),
    val title: TextStyle = TextStyle(fontFamily = fontFamily, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 26.sp),
    val titleMedium: TextStyle = TextStyle(fontFamily = fontFamily, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 22.sp),
    val titleSmall: TextStyle = TextStyle(fontFamily = fontFamily, fontWeight = FontWeight.Bold, fontSize = 15.sp, lineHeight = 20.sp),
    val subtitle: TextStyle = TextStyle(fontFamily = fontFamily, fontWeight = FontWeight.Medium, fontSize = 15.sp, lineHeight = 20.sp),
    val sectionTitle: TextStyle = titleMedium,

    // Body text
    val body: TextStyle = TextStyle(fontFamily = fontFamily, fontSize = 15.sp, lineHeight = 20.sp),
    val bodyBold: TextStyle = body.copy(fontWeight = FontWeight.Bold),
    val bodySecondary: TextStyle = body.copy(fontSize = 14.sp),
    val bodySmall: TextStyle = body.copy(fontSize = 13.sp),
    val small: TextStyle = body.copy(fontSize = 12.sp),
    val caption: TextStyle = body.copy(fontSize = 12.sp),
    val hint: TextStyle = body.copy(fontStyle = FontStyle.Italic),
    val link: TextStyle = body.copy(textDecoration = TextDecoration.Underline),

    // Labels and controls
    val label: TextStyle = TextStyle(fontFamily = fontFamily, fontWeight = FontWeight.Medium, fontSize = 13.sp, lineHeight = 18.sp),
    val button: TextStyle = TextStyle(fontFamily = fontFamily, fontWeight = FontWeight.Bold, fontSize = 15.sp, lineHeight = 20.sp),
    val tag: TextStyle = label.copy(fontSize = 12.sp),
    val chipLabel: TextStyle = label,
    val iconLabel: TextStyle = label.copy(fontSize = 11.sp),

    // Cards and values
    val cardTitle: TextStyle = titleSmall,
    val cardSubtitle: TextStyle = bodySmall,
    val value: TextStyle = bodyBold,
    val amount: TextStyle = title,
    val countdown: TextStyle = headline.copy(fontSize = 32.sp),
)
