/*
 * Composable body that shows the top bar's notifications icon. It passes the empty
 * Modifier.Companion and the value NotificationState.INSTANCE.getCurrent() returns when the body
 * runs.
 */
package app.ui.compose;

import runtime.Composer;
import runtime.ComposerKt;

import lang.Unit;

import notifications.NotificationState;

import functions.Function2;

import androidx.compose.ui.Modifier;

final class TopBarLambda2 implements Function2 {
    public static final TopBarLambda2 INSTANCE = new TopBarLambda2();

    TopBarLambda2() {
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Casts the composer and unboxes the flags before delegating. Arguments of other types
        // throw ClassCastException.
        invoke((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1549332397, i, -1, "com.example.base.compose.ComposableSingletons$TopBarButtonsKt.lambda-2.<anonymous> (TopBarButtons.kt:183)");
        }
        // The flags value 6 sets bits 1 and 2, the slot of the first argument, Modifier.Companion.
        TopBarButtons.notificationsIcon(Modifier.Companion, NotificationState.INSTANCE.getCurrent(), composer, 6);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
