/*
 * Composable body that emits no content of its own. It only runs the usual skip check and, when
 * tracing is active, opens and closes a trace event.
 */
package app.ui.compose;

import runtime.Composer;
import runtime.ComposerKt;

import lang.Unit;

import functions.Function2;

final class ZMTopTabBarLambda1 implements Function2 {
    public static final ZMTopTabBarLambda1 INSTANCE = new ZMTopTabBarLambda1();

    ZMTopTabBarLambda1() {
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        // Casts the composer and unboxes the flags before delegating. Other argument types throw
        // ClassCastException.
        invoke((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1768811819, i, -1, "com.example.base.compose.ComposableSingletons$ZMTopTabBarKt.lambda-1.<anonymous> (ZMTopTabBar.kt:61)");
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
