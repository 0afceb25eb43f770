/*
 * Builds button colour sets from the app theme. buttonColors fills any colour the caller leaves
 * out and passes all four to ButtonColorDefaults.colors. approveButtonColors and
 * destructiveButtonColors supply only the background colour and let the other three default. Each
 * method opens a replaceable group and closes it on every path before returning.
 */
package app.ui.compose;

import runtime.Composer;
import runtime.ComposerKt;

import ui.theme.AppTheme;

import material.ButtonColorDefaults;
import material.IconPainter;

public final class ZMButtonDefaults {
    public static final ZMButtonDefaults INSTANCE = new ZMButtonDefaults();

    private ZMButtonDefaults() {
    }

    public final IconPainter approveButtonColors(Composer composer, int i) {
        composer.startReplaceGroup(1815842062);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1815842062, i, -1, "com.example.base.compose.ZMButtonDefaults.approveButtonColors (ZMButton.kt:54)");
        }
        // The mask 14 sets bits 1 to 3, so only the approve colour is used and the three 0L
        // arguments are replaced by defaults. The shift moves the caller's flag bits 1 to 3 into
        // bits 13 to 15.
        IconPainter buttonColors = buttonColors(AppTheme.INSTANCE.getColors(composer, 6).getApprove(), 0L, 0L, 0L, composer, (i << 12) & 57344, 14);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return buttonColors;
    }

    public final IconPainter buttonColors(long j, long j2, long j3, long j4, Composer composer, int i, int i2) {
        composer.startReplaceGroup(2034851031);
        // Bits 0 to 3 of i2 stand for the four colours in argument order. A set bit discards the
        // passed value and takes a theme default instead.
        if ((i2 & 1) != 0) {
            j = AppTheme.INSTANCE.getColors(composer, 6).getPrimary();
        }
        long j5 = j;
        // The content colour is derived from the resolved background, so the background must be
        // settled first. The same holds for the disabled pair below.
        if ((i2 & 2) != 0) {
            j2 = AppTheme.INSTANCE.getColors(composer, 6).contentColorFor(j5);
        }
        long j6 = j2;
        if ((i2 & 4) != 0) {
            j3 = AppTheme.INSTANCE.getColors(composer, 6).getDisabled();
        }
        long j7 = j3;
        if ((i2 & 8) != 0) {
            j4 = AppTheme.INSTANCE.getColors(composer, 6).contentColorFor(j7);
        }
        long j8 = j4;
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(2034851031, i, -1, "com.example.base.compose.ZMButtonDefaults.buttonColors (ZMButton.kt:43)");
        }
        // Keeps the caller's flag bits 1 to 12 (8190), the slots of the four colours, and adds the
        // library's own flags shifted above them.
        IconPainter a2 = ButtonColorDefaults.INSTANCE.colors(j5, j6, j7, j8, composer, (i & 8190) | (ButtonColorDefaults.stableFlags << 12), 0);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return a2;
    }

    public final IconPainter destructiveButtonColors(Composer composer, int i) {
        composer.startReplaceGroup(-502688775);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-502688775, i, -1, "com.example.base.compose.ZMButtonDefaults.destructiveButtonColors (ZMButton.kt:51)");
        }
        // Same as approveButtonColors, but with the theme's destructive colour as the background;
        // mask 14 again defaults the other three colours.
        IconPainter buttonColors = buttonColors(AppTheme.INSTANCE.getColors(composer, 6).getDestructive(), 0L, 0L, 0L, composer, (i << 12) & 57344, 14);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        composer.endReplaceGroup();
        return buttonColors;
    }
}
