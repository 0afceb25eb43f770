/*
 * Holds the app theme's named colors and two Boolean flags as immutable constructor properties.
 * Many defaults point to an earlier parameter or to an alpha copy of one, which works because
 * Kotlin evaluates default arguments left to right and a later default may read an earlier
 * parameter. Overriding only text therefore also shifts subtitle, emptyText, inputHint,
 * buttonDisabled, inactive and the other colors derived from text, unless those are passed too.
 * colorForRole maps a background role to its content color, and the composable buttonColorsFor
 * turns that pair into Material ButtonColors. equals, hashCode and toString are written by hand,
 * so value equality covers the stored properties only if each new property is added to both equals
 * and hashCode.
 */
package ui.theme

import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Color scheme for the app theme.
 */
class ThemeColors(
    // Primary
    val primary: Color = Color(0xFF04575D),
    val onPrimary: Color = Color.White,
    val primaryWhiteOverlay: Color = Color.White.copy(alpha = 0.1f),

    // Secondary
    val secondary: Color = Color(0xFF4BC17A),
    val onSecondary: Color = Color.White,

    // Background
    val background: Color = Color(0xFFF8F8F8),
    val onBackground: Color = Color(0xFF171717),

    // Surface
    val surface: Color = Color.White,
    val onSurface: Color = onBackground,

    // Interactive elements
    val progress: Color = secondary,
    val link: Color = secondary,

    // Text
    val text: Color = onBackground,
    val subtitle: Color = text.copy(alpha = 0.7f),

    // Button
    val button: Color = secondary,
    val onButton: Color = onSecondary,
    val buttonDisabled: Color = text.copy(alpha = 0.12f),
    val onButtonDisabled: Color = text.copy(alpha = 0.25f),

    // Additional text
    val emptyText: Color = text.copy(alpha = 0.7f),

    // Input field colors
    val inputHint: Color = text.copy(alpha = 0.6f),
    val inputBackground: Color = surface,
    val inputDisabledBackground: Color = Color(0xFFE6E6E6),
    val inputDisabledForeground: Color = text.copy(alpha = 0.5f),

    // Divider
    val divider: Color = Color(0xFFB4B4B4).copy(alpha = 0.3f),

    // Image placeholder
    val imagePlaceholderBackground: Color = Color(0xFFBBBBBB),

    // Like button active state
    val likeActive: Color = Color(0xFFBF391B),

    // Approve button (green)
    val approve: Color = Color(0xFF4BC17A),
    val onApprove: Color = Color.White,

    // Warning button (amber)
    val warning: Color = Color(0xFFE6973A),
    val onWarning: Color = Color.White,

    // Destructive button (red)
    val destructive: Color = Color(0xFFC14B4B),
    val onDestructive: Color = Color.White,

    // Favorite button
    val favorite: Color = Color(0xFFDEA921),
    val onFavorite: Color = Color.White,

    // Calendar status colors
    val calendarAvailable: Color = Color(0xFF0FE144), // Green - Available
    val calendarBusy: Color = Color(0xFFFFB144),  // Orange - Busy
    val calendarOccupied: Color = Color(0xFFDA0000), // Red - Occupied
    val calendarGray: Color = Color.Gray,

    // Status bar
    val statusBarIconsDark: Boolean = false,

    // Dark theme
    val isDark: Boolean = false,

    // Icons and inactive content
    val icon: Color = primary,
    val inactive: Color = text.copy(alpha = 0.4f),

    // Top bar and headers
    val topBar: Color = primary,
    val topBarContent: Color = onPrimary,
    val headerBackground: Color = primary,
    val splashBackground: Color = primary,
    val splashProgress: Color = onPrimary,

    // Surfaces and overlays
    val surfaceVariant: Color = Color(0xFFE6E6E6),
    val onSurfaceVariant: Color = subtitle,
    val surfaceOverlay: Color = Color.Black.copy(alpha = 0.4f),
    val onOverlay: Color = Color.White,
    val shadow: Color = Color.Black.copy(alpha = 0.2f),
    val grey200: Color = Color(0xFFEEEEEE),
    val pageIndicatorActive: Color = primary,

    // Tags, chips and labels
    val tagBackground: Color = primary.copy(alpha = 0.1f),
    val onTagBackground: Color = primary,
    val chipBackground: Color = surfaceVariant,
    val chipContent: Color = text,
    val labelBackground: Color = secondary,
    val onLabel: Color = onSecondary,

    // Options and active states
    val optionContent: Color = text,
    val selectedOptionBackground: Color = secondary.copy(alpha = 0.15f),
    val selectedOptionContent: Color = secondary,
    val activeBackground: Color = secondary,
    val activeContent: Color = onSecondary,
) {
    // Read-only aliases computed on every access from stored fields, so they always match their
    // source. textPrimary is text, and textSecondary is subtitle, which defaults to text at 70%
    // alpha. They are not constructor parameters, so they cannot be set on their own and are not
    // compared in equals.
    val textPrimary: Color get() = text
    val textSecondary: Color get() = subtitle
    // accent is the same value as secondary, so passing accent to colorForRole resolves exactly as
    // secondary does.
    val accent: Color get() = secondary
    val iconTint: Color get() = icon
    // error reuses destructive, so a theme that overrides destructive also changes error, and
    // colorForRole(error) returns onDestructive.
    val error: Color get() = destructive

    /**
     * Determines the appropriate onColor based on the backgroundColor.
     * Maps theme colors to their corresponding "on" colors (e.g., primary -> onPrimary).
     * Falls back to a default color for non-theme colors.
     */
    fun colorForRole(color: Color): Color {
        // The first matching branch wins, and a match needs exact Color equality, alpha included.
        // When two roles share a value, the earlier branch decides which on color is returned.
        return when {
            color == primary -> onPrimary
            // With the defaults, secondary, button and approve are the same green.
            // colorForRole(button) and colorForRole(approve) therefore stop here and return
            // onSecondary. The later branches for those roles decide only when their colors differ
            // from every earlier role.
            color == secondary -> onSecondary
            // The background default is an off-white that differs from surface's pure white, so
            // each maps to its own on color.
            color == background -> onBackground
            // surface defaults to plain white, so any Color.White passed from outside the theme
            // also matches here and returns onSurface, which defaults to onBackground.
            color == surface -> onSurface
            color == button -> onButton
            // buttonDisabled is text at 12% alpha, so only that exact copy maps to
            // onButtonDisabled. Text at any other alpha falls through to the default.
            color == buttonDisabled -> onButtonDisabled
            color == approve -> onApprove
            // The amber default for warning equals no earlier role, so it resolves here to
            // onWarning.
            color == warning -> onWarning
            color == destructive -> onDestructive
            // A color equal to none of these roles reaches the else branch and gets Color.Black.
            // Examples are primary.copy(alpha = 0.5f), surfaceVariant and a hard-coded color.
            color == favorite -> onFavorite
            else -> Color.Black
        }
    }

    /**
     * Derives button colors from the backgroundColor, using the matching "on" color
     * as content color and library defaults for the disabled colors.
     */
    @Composable
    fun buttonColorsFor(backgroundColor: Color): ButtonColors {
        // A background outside the roles that colorForRole checks yields Color.Black as the
        // content color.
        val onColor = colorForRole(backgroundColor)

        // Example: buttonColorsFor(destructive) gives the red destructive background with
        // onDestructive content, white by default. buttonColorsFor(primary) gives onPrimary
        // content.
        return ButtonDefaults.buttonColors(backgroundColor = backgroundColor, contentColor = onColor)
    }

    /**
     * Returns the input background color for an enabled or disabled input.
     *
     * @param enabled Whether the input is enabled
     * @return The color to use for input field backgrounds
     */
    @Composable
    fun getInputBackgroundColor(enabled: Boolean): Color {
        // Being @Composable, this can only be called during composition. Both branches read
        // AppTheme.colors rather than this instance's own fields, so the result comes from that
        // object.
        return if (enabled) {
            // Enabled inputs use inputBackground, which defaults to surface.
            AppTheme.colors.inputBackground
        } else {
            // Disabled inputs use inputDisabledBackground, which has the same light grey default
            // as surfaceVariant.
            AppTheme.colors.inputDisabledBackground
        }
    }

    // ThemeColors is a plain class, so without this override two instances built with identical
    // colors would compare unequal by identity. Here they compare by value.
    override fun equals(other: Any?): Boolean {
        // The same reference short-circuits the field comparison.
        if (this === other) return true
        // Any other type, null included, is unequal.
        if (other !is ThemeColors) return false
        // Compares stored properties pair by pair with &&, stopping at the first difference. The
        // getter aliases need no entry because they only mirror fields already compared.
        return primary == other.primary &&
                onPrimary == other.onPrimary &&
                primaryWhiteOverlay == other.primaryWhiteOverlay &&
                secondary == other.secondary &&
                onSecondary == other.onSecondary &&
                background == other.background &&
                onBackground == other.onBackground &&
                surface == other.surface &&
                onSurface == other.onSurface &&
                progress == other.progress &&
                link == other.link &&
                text == other.text &&
                subtitle == other.subtitle &&
                button == other.button &&
                onButton == other.onButton &&
                buttonDisabled == other.buttonDisabled &&
                onButtonDisabled == other.onButtonDisabled &&
                emptyText == other.emptyText &&
                inputHint == other.inputHint &&
                inputBackground == other.inputBackground &&
                inputDisabledBackground == other.inputDisabledBackground &&
                inputDisabledForeground == other.inputDisabledForeground &&
                divider == other.divider &&
                imagePlaceholderBackground == other.imagePlaceholderBackground &&
                likeActive == other.likeActive &&
                approve == other.approve &&
                onApprove == other.onApprove &&
                warning == other.warning &&
                onWarning == other.onWarning &&
                destructive == other.destructive &&
                onDestructive == other.onDestructive &&
                favorite == other.favorite &&
                onFavorite == other.onFavorite &&
                calendarAvailable == other.calendarAvailable &&
                calendarBusy == other.calendarBusy &&
                calendarOccupied == other.calendarOccupied &&
                calendarGray == other.calendarGray &&
                statusBarIconsDark == other.statusBarIconsDark &&
                isDark == other.isDark &&
                icon == other.icon &&
                inactive == other.inactive &&
                topBar == other.topBar &&
                topBarContent == other.topBarContent &&
                headerBackground == other.headerBackground &&
                splashBackground == other.splashBackground &&
                splashProgress == other.splashProgress &&
                surfaceVariant == other.surfaceVariant &&
                onSurfaceVariant == other.onSurfaceVariant &&
                surfaceOverlay == other.surfaceOverlay &&
                onOverlay == other.onOverlay &&
                shadow == other.shadow &&
                grey200 == other.grey200 &&
                pageIndicatorActive == other.pageIndicatorActive &&
                tagBackground == other.tagBackground &&
                onTagBackground == other.onTagBackground &&
                chipBackground == other.chipBackground &&
                chipContent == other.chipContent &&
                labelBackground == other.labelBackground &&
                onLabel == other.onLabel &&
                optionContent == other.optionContent &&
                selectedOptionBackground == other.selectedOptionBackground &&
                selectedOptionContent == other.selectedOptionContent &&
                activeBackground == other.activeBackground &&
                activeContent == other.activeContent
    }

    // Must agree with equals: each property compared there is folded in here, so equal instances
    // produce equal hashes. A property added to equals but not here still hashes consistently. One
    // added here but not to equals breaks lookups in hash-based sets and maps.
    override fun hashCode(): Int {
        // Starts from primary, then for each next property multiplies the running value by 31 and
        // adds that property's hash. Int arithmetic wraps on overflow without error. Example: with
        // hashes of 1 for primary and 2 for onPrimary, the value after the next step is 31 * 1 + 2
        // = 33.
        var result = primary.hashCode()
        result = 31 * result + onPrimary.hashCode()
        result = 31 * result + primaryWhiteOverlay.hashCode()
        result = 31 * result + secondary.hashCode()
        result = 31 * result + onSecondary.hashCode()
        result = 31 * result + background.hashCode()
        result = 31 * result + onBackground.hashCode()
        result = 31 * result + surface.hashCode()
        // onSurface defaults to onBackground, so both steps often add the same hash. The multiply
        // by 31 between them keeps their positions distinct in the result.
        result = 31 * result + onSurface.hashCode()
        result = 31 * result + progress.hashCode()
        result = 31 * result + link.hashCode()
        result = 31 * result + text.hashCode()
        result = 31 * result + subtitle.hashCode()
        result = 31 * result + button.hashCode()
        result = 31 * result + onButton.hashCode()
        // buttonDisabled and onButtonDisabled are alpha copies of text, so their hashes change
        // whenever text or those alphas change.
        result = 31 * result + buttonDisabled.hashCode()
        result = 31 * result + onButtonDisabled.hashCode()
        result = 31 * result + emptyText.hashCode()
        result = 31 * result + inputHint.hashCode()
        result = 31 * result + inputBackground.hashCode()
        result = 31 * result + inputDisabledBackground.hashCode()
        result = 31 * result + inputDisabledForeground.hashCode()
        result = 31 * result + divider.hashCode()
        result = 31 * result + imagePlaceholderBackground.hashCode()
        result = 31 * result + likeActive.hashCode()
        result = 31 * result + approve.hashCode()
        result = 31 * result + onApprove.hashCode()
        result = 31 * result + warning.hashCode()
        result = 31 * result + onWarning.hashCode()
        result = 31 * result + destructive.hashCode()
        result = 31 * result + onDestructive.hashCode()
        result = 31 * result + favorite.hashCode()
        result = 31 * result + onFavorite.hashCode()
        result = 31 * result + calendarAvailable.hashCode()
        result = 31 * result + calendarBusy.hashCode()
        result = 31 * result + calendarOccupied.hashCode()
        result = 31 * result + calendarGray.hashCode()
        // The Booleans are folded in with their own hashCode.
        result = 31 * result + statusBarIconsDark.hashCode()
        result = 31 * result + isDark.hashCode()
        // icon defaults to primary, so a default theme adds primary's hash a second time at this
        // position.
        result = 31 * result + icon.hashCode()
        result = 31 * result + inactive.hashCode()
        result = 31 * result + topBar.hashCode()
        result = 31 * result + topBarContent.hashCode()
        result = 31 * result + headerBackground.hashCode()
        result = 31 * result + splashBackground.hashCode()
        result = 31 * result + splashProgress.hashCode()
        result = 31 * result + surfaceVariant.hashCode()
        result = 31 * result + onSurfaceVariant.hashCode()
        result = 31 * result + surfaceOverlay.hashCode()
        result = 31 * result + onOverlay.hashCode()
        result = 31 * result + shadow.hashCode()
        result = 31 * result + grey200.hashCode()
        result = 31 * result + pageIndicatorActive.hashCode()
        result = 31 * result + tagBackground.hashCode()
        result = 31 * result + onTagBackground.hashCode()
        result = 31 * result + chipBackground.hashCode()
        result = 31 * result + chipContent.hashCode()
        result = 31 * result + labelBackground.hashCode()
        result = 31 * result + onLabel.hashCode()
        result = 31 * result + optionContent.hashCode()
        result = 31 * result + selectedOptionBackground.hashCode()
        result = 31 * result + selectedOptionContent.hashCode()
        result = 31 * result + activeBackground.hashCode()
        result = 31 * result + activeContent.hashCode()
        // Swapping two steps changes the value produced but not correctness, because every
        // instance runs the same sequence.
        return result
    }

    // Builds a single line of name=value pairs. Each Color is rendered by Color's own toString,
    // and statusBarIconsDark and isDark print as true or false.
    override fun toString(): String {
        return "FentevexColors(" +
                "primary=${primary}, " +
                "onPrimary=${onPrimary}, " +
                "primaryWhiteOverlay=${primaryWhiteOverlay}, " +
                "secondary=${secondary}, " +
                "onSecondary=${onSecondary}, " +
                "background=${background}, " +
                "onBackground=${onBackground}, " +
                "surface=${surface}, " +
                "onSurface=${onSurface}, " +
                "progress=${progress}, " +
                "link=${link}, " +
                "text=${text}, " +
                "subtitle=${subtitle}, " +
                "button=${button}, " +
                "onButton=${onButton}, " +
                "buttonDisabled=${buttonDisabled}, " +
                "onButtonDisabled=${onButtonDisabled}, " +
                "emptyText=${emptyText}, " +
                "inputHint=${inputHint}, " +
                "inputBackground=${inputBackground}, " +
                "inputDisabledBackground=${inputDisabledBackground}, " +
                "inputDisabledForeground=${inputDisabledForeground}, " +
                "divider=${divider}, " +
                "imagePlaceholderBackground=${imagePlaceholderBackground}, " +
                "likeActive=${likeActive}, " +
                "approve=${approve}, " +
                "onApprove=${onApprove}, " +
                "warning=${warning}, " +
                "onWarning=${onWarning}, " +
                "destructive=${destructive}, " +
                "onDestructive=${onDestructive}, " +
                "favorite=${favorite}, " +
                "onFavorite=${onFavorite}, " +
                "calendarAvailable=${calendarAvailable}, " +
                "calendarBusy=${calendarBusy}, " +
                "calendarOccupied=${calendarOccupied}, " +
                "calendarGray=${calendarGray}, " +
                "statusBarIconsDark=$statusBarIconsDark, " +
                "isDark=$isDark, " +
                "icon=$icon, " +
                "inactive=$inactive, " +
                "topBar=$topBar, " +
                "topBarContent=$topBarContent, " +
                "headerBackground=$headerBackground, " +
                "surfaceVariant=$surfaceVariant, " +
                "onSurfaceVariant=$onSurfaceVariant, " +
                "surfaceOverlay=$surfaceOverlay, " +
                "onOverlay=$onOverlay, " +
                "shadow=$shadow, " +
                "grey200=$grey200, " +
                "pageIndicatorActive=$pageIndicatorActive, " +
                "tagBackground=$tagBackground, " +
                "onTagBackground=$onTagBackground, " +
                "chipBackground=$chipBackground, " +
                "chipContent=$chipContent, " +
                "labelBackground=$labelBackground, " +
                "onLabel=$onLabel, " +
                "optionContent=$optionContent, " +
                "selectedOptionBackground=$selectedOptionBackground, " +
                "selectedOptionContent=$selectedOptionContent, " +
                "activeBackground=$activeBackground, " +
                "activeContent=$activeContent" +
                ")"
    }
}
