/*
 * Builds switch colours from the theme, filling each of the ten arguments that bits 0 to 9 of i3
 * mark as omitted. The first colour defaults to the accent, the second to the resolved first, the
 * fourth to the surface and the fifth to the theme's track colour. The two alphas default to 0.54
 * and 0.38. The last four colours default to disabled versions of colours one, two, four and five.
 */
package app.ui.compose;

import runtime.Composer;
import runtime.ComposerKt;

import graphics.Color2;
import graphics.ColorMath;

import ui.theme.AppTheme;

import material.ContentAlphaLevels;
import material.SwitchColorDefaults;
import material.SwitchColors;

public final class ZMSwitchDefaults {
    public static final ZMSwitchDefaults INSTANCE = new ZMSwitchDefaults();

    private ZMSwitchDefaults() {
    }

    public final SwitchColors colors(long j, long j2, float f, long j3, long j4, float f2, long j5, long j6, long j7, long j8, Composer composer, int i, int i2, int i3) {
        composer.startReplaceGroup(-1342791937);
        if ((i3 & 1) != 0) {
            j = AppTheme.INSTANCE.getColors(composer, 6).getAccent();
        }
        long j9 = j;
        if ((i3 & 2) != 0) {
            // The second colour reuses the resolved first one, so with all defaults both equal the
            // accent.
            j2 = j9;
        }
        float f3 = (i3 & 4) != 0 ? 0.54f : f;
        if ((i3 & 8) != 0) {
            j3 = AppTheme.INSTANCE.getColors(composer, 6).getSurface();
        }
        long j10 = j3;
        if ((i3 & 16) != 0) {
            j4 = AppTheme.INSTANCE.getColors(composer, 6).getTrack();
        }
        long j11 = j4;
        float f4 = (i3 & 32) != 0 ? 0.38f : f2;
        // Disabled variants: the enabled colour at disabled alpha, composited over the surface
        if ((i3 & 64) != 0) {
            // Built from colours already resolved above, so every earlier default must be settled
            // before this block runs.
            j5 = ColorMath.compositeOver(Color2.copy(j9, ContentAlphaLevels.INSTANCE.getDisabled(composer, ContentAlphaLevels.stableFlags), 0.0f, 0.0f, 0.0f, 14, null), AppTheme.INSTANCE.getColors(composer, 6).getSurface());
        }
        long j12 = j5;
        if ((i3 & 128) != 0) {
            j6 = ColorMath.compositeOver(Color2.copy(j2, ContentAlphaLevels.INSTANCE.getDisabled(composer, ContentAlphaLevels.stableFlags), 0.0f, 0.0f, 0.0f, 14, null), AppTheme.INSTANCE.getColors(composer, 6).getSurface());
        }
        long j13 = j6;
        if ((i3 & 256) != 0) {
            j7 = ColorMath.compositeOver(Color2.copy(j10, ContentAlphaLevels.INSTANCE.getDisabled(composer, ContentAlphaLevels.stableFlags), 0.0f, 0.0f, 0.0f, 14, null), AppTheme.INSTANCE.getColors(composer, 6).getSurface());
        }
        long j14 = j7;
        if ((i3 & 512) != 0) {
            j8 = ColorMath.compositeOver(Color2.copy(j11, ContentAlphaLevels.INSTANCE.getDisabled(composer, ContentAlphaLevels.stableFlags), 0.0f, 0.0f, 0.0f, 14, null), AppTheme.INSTANCE.getColors(composer, 6).getSurface());
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1342791937, i, i2, "com.example.base.compose.ZMSwitchDefaults.colors (ZMSwitch.kt:71)");
        }
        // The second and eighth colours are given the first alpha, and the fifth and tenth the
        // second alpha. With all defaults, the second colour is the accent at alpha 0.54. The
        // final 36 has bits 2 and 5 set, matching the 0.0f arguments in positions three and six.
        SwitchColors a2 = SwitchColorDefaults.INSTANCE.colors(j9, Color2.copy(j2, f3, 0.0f, 0.0f, 0.0f, 14, null), 0.0f, j10, Color2.copy(j11, f4, 0.0f, 0.0f, 0.0f, 14, null), 0.0f, j12, Color2.copy(j13, f3, 0.0f, 0.0f, 0.0f, 14, null), j14, Color2.copy(j8, f4, 0.0f, 0.0f, 0.0f, 14, null), composer, (i & 14) | (i & 7168) | (3670016 & i) | (234881024 & i), SwitchColorDefaults.stableFlags, 36);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return a2;
    }
}
