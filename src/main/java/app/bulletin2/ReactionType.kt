/*
 * Names the five reactions, each tied to the string used in JSON, plus its label, icon and color
 * for display.
 */
package app.bulletin2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.main.Icons
import app.main.StringIds
import ui.theme.AppTheme

enum class ReactionType (val wireName: String) {
    Like("like"),
    Great("great"),
    Compassion("compassion"),
    Interesting("interesting"),
    Funny("funny"),
    ;

    /**
     * Composable because it reads string resources.
     */
    @Composable
    fun resolveLabel(): String {
        return when (this) {
            Like -> stringResource(StringIds.reactionLike)
            Great -> stringResource(StringIds.reactionGreat)
            Compassion -> stringResource(StringIds.reactionCompassion)
            Interesting -> stringResource(StringIds.reactionInteresting)
            Funny -> stringResource(StringIds.reactionFunny)
        }
    }

    val iconResId: Int get() = when (this) {
        Like -> Icons.reactionLike
        Great -> Icons.reactionGreat
        Compassion -> Icons.reactionCompassion
        Interesting -> Icons.reactionInteresting
        Funny -> Icons.reactionFunny
    }

    /**
     * Like follows the theme's primary color; the other types use fixed colors.
     */
    @Composable
    fun resolveColor(): Color {
        return when (this) {
            Like -> AppTheme.colors.primary
            Great -> Color(0xFFDEA921)
            Compassion -> Color(0xFF611AB1)
            Interesting -> Color(0xFFE6973A)
            Funny -> Color(0xFF4BC17A)
        }
    }

    companion object {
        /**
         * Returns null for a null value or for any string that matches no wireName, such as "Like"
         * with a capital letter.
         */
        fun findByWireName(value: String?): ReactionType? {
            return entries.find { it.wireName == value }
        }

        /**
         * Maps a plain liked flag onto a reaction: true gives Like, false gives no reaction.
         */
        fun fromFlag(like: Boolean): ReactionType? = if (like) Like else null
    }
}
