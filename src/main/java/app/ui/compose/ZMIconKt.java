/*
 * Draws a drawable resource as an image, tinted when a colour is available and left untinted when
 * the colour is null. Bits 0 and 2 of the last argument mark an omitted modifier and colour; an
 * omitted colour is read from the local content colour. Each of the three arguments has a
 * three-bit change slot, so a call with nothing changed can be skipped.
 */
package app.ui.compose;

import runtime.ChangedFlags;
import runtime.Composer;
import runtime.ComposerKt;
import runtime.RecomposeScope;

import lang.Unit;

import graphics.Color2;
import graphics.ColorFilters;

import androidx.compose.ui.Modifier;

import components.TextComponents;

import resources.PainterResources;

import material.ContentColors;

public abstract class ZMIconKt {
    private static final Unit ZMIconWrapper$lambda$2(Modifier modifier, int i, Color2 color, int i2, int i3, Composer composer, int i4) {
        ZMIcon(modifier, i, color, composer, ChangedFlags.updateChangedFlags(i2 | 1), i3);
        return Unit.INSTANCE;
    }

    public static final void ZMIcon(Modifier modifier, int i, Color2 color, Composer composer, int i2, int i3) {
        int i4;
        Modifier modifier2;
        int i5;
        Composer composer2 = composer.startRestartGroup(-1851424898);
        i4 = i3 & 1;
        if (i4 != 0) {
            i5 = i2 | 6;
            modifier2 = modifier;
        } else if ((i2 & 6) == 0) {
            modifier2 = modifier;
            i5 = (composer2.changed(modifier2) ? 4 : 2) | i2;
        } else {
            i5 = i2;
            modifier2 = modifier;
        }
        if ((i3 & 2) != 0) {
            i5 |= 48;
        } else if ((i2 & 48) == 0) {
            i5 |= composer2.changed(i) ? 32 : 16;
        }
        if ((i2 & 384) == 0) {
            // The colour is compared only when the caller passed it; an omitted colour is marked
            // 128, the same value an unchanged colour gets.
            i5 |= ((i3 & 4) == 0 && composer2.changed(color)) ? 256 : 128;
        }
        // The mask 147 picks bit 0 and bits 1, 4 and 7. Skipping needs exactly 146, meaning all
        // three arguments are unchanged and there is no forced restart.
        if ((i5 & 147) == 146 && composer2.getSkipping()) {
            composer2.skipToGroupEnd();
        } else {
            composer2.startDefaults();
            // Defaults are resolved on a normal call or when they were invalidated. On a restart,
            // the values captured by the lambda below are reused, so the content colour is not
            // read again.
            if ((i2 & 1) == 0 || composer2.getDefaultsInvalid()) {
                if (i4 != 0) {
                    modifier2 = Modifier.Companion;
                }
                if ((i3 & 4) != 0) {
                    color = (Color2) composer2.consume(ContentColors.getLocalContentColor());
                    // Clearing bits 7 to 9 (the 896 mask) leaves the colour's slot uncertain,
                    // because the value came from the composition rather than from the caller.
                    i5 &= -897;
                }
            } else {
                composer2.skipToGroupEnd();
                if ((i3 & 4) != 0) {
                    i5 &= -897;
                }
            }
            composer2.endDefaults();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1851424898, i5, -1, "com.example.base.compose.ZMIcon (ZMIcon.kt:16)");
            }
            // Moves the resource id's slot, bits 4 to 6, down to bits 1 to 3 for painterResource.
            // For example, a changed id flagged 32 becomes 4.
            int i6 = (i5 >> 3) & 14;
            // Tint only when a colour is available
            TextComponents.image(PainterResources.painterResource(i, composer2, i6), null, modifier2, null, null, 0.0f, color != null ? ColorFilters.Factory.tint(ColorFilters.factory, color.getValue(), 0, 2, null) : null, composer2, ((i5 << 6) & 896) | 48, 56);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        RecomposeScope scope = composer2.endRestartGroup();
        if (scope != null) {
            Modifier modifier3 = modifier2;
            Color2 color3 = color;
            scope.updateScope((composer3, changed) -> ZMIconWrapper$lambda$2(modifier3, i, color3, i2, i3, (Composer) composer3, (Integer) changed));
        }
    }
}
