package ui.theme

import A7.H3_2
import U0.r0_2
import U0.t0_2
import androidx.compose.runtime.Composable
import x0.g_2

/**
 * Color scheme for the app theme.
 */
class ThemeColors(
    // Primary
    val primary: Long = t0_2.c(0xFF04575D),
    val onPrimary: Long = r0_2.b.g(),
    val primaryWhiteOverlay: Long = r0_2.l(r0_2.b.g(), 0.1f, 0.0f, 0.0f, 0.0f, 14, null),

    // Secondary
    val secondary: Long = t0_2.c(0xFF4BC17A),
    val onSecondary: Long = r0_2.b.g(),

    // Background
    val background: Long = t0_2.c(0xFFF8F8F8),
    val onBackground: Long = t0_2.c(0xFF171717),

    // Surface
    val surface: Long = r0_2.b.g(),
    val onSurface: Long = onBackground,

    // Interactive elements
    val progress: Long = secondary,
    val link: Long = secondary,

    // Text
    val text: Long = onBackground,
    val subtitle: Long = r0_2.l(text, 0.7f, 0.0f, 0.0f, 0.0f, 14, null),

    // Button
    val button: Long = secondary,
    val onButton: Long = onSecondary,
    val buttonDisabled: Long = r0_2.l(text, 0.12f, 0.0f, 0.0f, 0.0f, 14, null),
    val onButtonDisabled: Long = r0_2.l(text, 0.25f, 0.0f, 0.0f, 0.0f, 14, null),

    // Additional text
    val emptyText: Long = r0_2.l(text, 0.7f, 0.0f, 0.0f, 0.0f, 14, null),

    // Input field colors
    val inputHint: Long = r0_2.l(text, 0.6f, 0.0f, 0.0f, 0.0f, 14, null),
    val inputBackground: Long = surface,
    val inputDisabledBackground: Long = t0_2.c(0xFFE6E6E6),
    val inputDisabledForeground: Long = r0_2.l(text, 0.5f, 0.0f, 0.0f, 0.0f, 14, null),

    // Divider
    val divider: Long = r0_2.l(t0_2.c(0xFFB4B4B4), 0.3f, 0.0f, 0.0f, 0.0f, 14, null),

    // Image placeholder
    val imagePlaceholderBackground: Long = t0_2.c(0xFFBBBBBB),

    // Like button active state
    val likeActive: Long = t0_2.c(0xFFBF391B),

    // Approve button (green)
    val approve: Long = t0_2.c(0xFF4BC17A),
    val onApprove: Long = r0_2.b.g(),

    // Warning button (amber)
    val warning: Long = t0_2.c(0xFFE6973A),
    val onWarning: Long = r0_2.b.g(),

    // Destructive button (red)
    val destructive: Long = t0_2.c(0xFFC14B4B),
    val onDestructive: Long = r0_2.b.g(),

    // Favorite button
    val favorite: Long = t0_2.c(0xFFDEA921),
    val onFavorite: Long = r0_2.b.g(),

    // Calendar status colors
    val calendarAvailable: Long = t0_2.c(0xFF0FE144), // Green - Available
    val calendarBusy: Long = t0_2.c(0xFFFFB144),  // Orange - Busy
    val calendarOccupied: Long = t0_2.c(0xFFDA0000), // Red - Occupied
    val calendarGray: Long = r0_2.b.c(),

    // Status bar
    val statusBarIconsDark: Boolean = false,
) {
    /**
     * Determines the appropriate onColor based on the backgroundColor.
     * Maps theme colors to their corresponding "on" colors (e.g., primary -> onPrimary).
     * Falls back to a default color for non-theme colors.
     */
    fun colorForRole(color: Long): Long {
        // The first matching branch wins, so order matters wherever two roles hold the same value.
        // By default button is secondary, so a secondary background resolves to onSecondary before
        // the button branch is reached.
        return when {
            r0_2.n(color, primary) -> onPrimary
            // Placed before button and approve. With the defaults, button equals secondary and
            // approve is built from the same literal as secondary, so those later branches only
            // take effect when a caller overrides them with a different value.
            r0_2.n(color, secondary) -> onSecondary
            r0_2.n(color, background) -> onBackground
            // surface and onSurface default to the same values used for onPrimary and
            // onBackground, but primary and background are checked first, so their own pairs take
            // precedence.
            r0_2.n(color, surface) -> onSurface
            r0_2.n(color, button) -> onButton
            // buttonDisabled is derived from text, so a theme that overrides text also changes
            // which background this branch matches.
            r0_2.n(color, buttonDisabled) -> onButtonDisabled
            r0_2.n(color, approve) -> onApprove
            r0_2.n(color, warning) -> onWarning
            r0_2.n(color, destructive) -> onDestructive
            // Any color not listed above, such as divider, link or the calendar colors, falls
            // through to the else branch.
            r0_2.n(color, favorite) -> onFavorite
            else -> r0_2.b.f()
        }
    }

    /**
     * Derives button colors from the backgroundColor, using the matching "on" color
     * as content color and library defaults for the disabled colors.
     */
    @Composable
    fun buttonColorsFor(backgroundColor: Long): g_2 {
        // A background that matches no role gets the else fallback from colorForRole.
        val onColor = colorForRole(backgroundColor)

        return H3_2.a.b(backgroundColor, onColor)
    }

    /**
     * Returns the input background color for an enabled or disabled input.
     *
     * @param enabled Whether the input is enabled
     * @return The color to use for input field backgrounds
     */
    @Composable
    fun getInputBackgroundColor(enabled: Boolean): Long {
        // This reads AppTheme.colors, not this instance's fields, so calling it on a ThemeColors
        // other than the current theme still returns the current theme's input colors.
        return if (enabled) {
            AppTheme.colors.inputBackground
        } else {
            AppTheme.colors.inputDisabledBackground
        }
    }

    // Compares every constructor property, including statusBarIconsDark. A new property must be
    // added here and in hashCode, or two themes differing only in that property would compare
    // equal.
    override fun equals(other: Any?): Boolean {
        // Same instance: skip the per-field comparison.
        if (this === other) return true
        // ThemeColors is final, so this check admits only this exact type and equals stays
        // symmetric.
        if (other !is ThemeColors) return false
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
                statusBarIconsDark == other.statusBarIconsDark
    }

    // Must combine exactly the properties compared in equals, so equal themes always produce equal
    // hashes.
    override fun hashCode(): Int {
        // Seed with the first property, then fold in each later one as 31 * result + next, in
        // declaration order.
        var result = r0_2.t(primary)
        result = 31 * result + r0_2.t(onPrimary)
        result = 31 * result + r0_2.t(primaryWhiteOverlay)
        result = 31 * result + r0_2.t(secondary)
        result = 31 * result + r0_2.t(onSecondary)
        result = 31 * result + r0_2.t(background)
        result = 31 * result + r0_2.t(onBackground)
        result = 31 * result + r0_2.t(surface)
        result = 31 * result + r0_2.t(onSurface)
        result = 31 * result + r0_2.t(progress)
        result = 31 * result + r0_2.t(link)
        result = 31 * result + r0_2.t(text)
        result = 31 * result + r0_2.t(subtitle)
        result = 31 * result + r0_2.t(button)
        result = 31 * result + r0_2.t(onButton)
        result = 31 * result + r0_2.t(buttonDisabled)
        result = 31 * result + r0_2.t(onButtonDisabled)
        result = 31 * result + r0_2.t(emptyText)
        result = 31 * result + r0_2.t(inputHint)
        result = 31 * result + r0_2.t(inputBackground)
        result = 31 * result + r0_2.t(inputDisabledBackground)
        result = 31 * result + r0_2.t(inputDisabledForeground)
        result = 31 * result + r0_2.t(divider)
        result = 31 * result + r0_2.t(imagePlaceholderBackground)
        result = 31 * result + r0_2.t(likeActive)
        result = 31 * result + r0_2.t(approve)
        result = 31 * result + r0_2.t(onApprove)
        result = 31 * result + r0_2.t(warning)
        result = 31 * result + r0_2.t(onWarning)
        result = 31 * result + r0_2.t(destructive)
        result = 31 * result + r0_2.t(onDestructive)
        result = 31 * result + r0_2.t(favorite)
        result = 31 * result + r0_2.t(onFavorite)
        result = 31 * result + r0_2.t(calendarAvailable)
        result = 31 * result + r0_2.t(calendarBusy)
        result = 31 * result + r0_2.t(calendarOccupied)
        result = 31 * result + r0_2.t(calendarGray)
        // The Boolean is folded in with its own hashCode, since it is the only non-color property.
        result = 31 * result + statusBarIconsDark.hashCode()
        // Int overflow in the repeated multiply by 31 wraps silently, which does not matter for a
        // hash.
        return result
    }

    // Lists every property in declaration order, mirroring equals. Keep both in step when
    // properties change.
    override fun toString(): String {
        return "FentevexColors(" +
                "primary=${r0_2.u(primary)}, " +
                "onPrimary=${r0_2.u(onPrimary)}, " +
                "primaryWhiteOverlay=${r0_2.u(primaryWhiteOverlay)}, " +
                "secondary=${r0_2.u(secondary)}, " +
                "onSecondary=${r0_2.u(onSecondary)}, " +
                "background=${r0_2.u(background)}, " +
                "onBackground=${r0_2.u(onBackground)}, " +
                "surface=${r0_2.u(surface)}, " +
                "onSurface=${r0_2.u(onSurface)}, " +
                "progress=${r0_2.u(progress)}, " +
                "link=${r0_2.u(link)}, " +
                "text=${r0_2.u(text)}, " +
                "subtitle=${r0_2.u(subtitle)}, " +
                "button=${r0_2.u(button)}, " +
                "onButton=${r0_2.u(onButton)}, " +
                "buttonDisabled=${r0_2.u(buttonDisabled)}, " +
                "onButtonDisabled=${r0_2.u(onButtonDisabled)}, " +
                "emptyText=${r0_2.u(emptyText)}, " +
                "inputHint=${r0_2.u(inputHint)}, " +
                "inputBackground=${r0_2.u(inputBackground)}, " +
                "inputDisabledBackground=${r0_2.u(inputDisabledBackground)}, " +
                "inputDisabledForeground=${r0_2.u(inputDisabledForeground)}, " +
                "divider=${r0_2.u(divider)}, " +
                "imagePlaceholderBackground=${r0_2.u(imagePlaceholderBackground)}, " +
                "likeActive=${r0_2.u(likeActive)}, " +
                "approve=${r0_2.u(approve)}, " +
                "onApprove=${r0_2.u(onApprove)}, " +
                "warning=${r0_2.u(warning)}, " +
                "onWarning=${r0_2.u(onWarning)}, " +
                "destructive=${r0_2.u(destructive)}, " +
                "onDestructive=${r0_2.u(onDestructive)}, " +
                "favorite=${r0_2.u(favorite)}, " +
                "onFavorite=${r0_2.u(onFavorite)}, " +
                "calendarAvailable=${r0_2.u(calendarAvailable)}, " +
                "calendarBusy=${r0_2.u(calendarBusy)}, " +
                "calendarOccupied=${r0_2.u(calendarOccupied)}, " +
                "calendarGray=${r0_2.u(calendarGray)}, " +
                "statusBarIconsDark=$statusBarIconsDark" +
                ")"
    }
}
