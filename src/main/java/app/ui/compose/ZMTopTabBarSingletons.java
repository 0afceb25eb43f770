/*
 * Holds the tab bar's two composable lambdas, wrapping ZMTopTabBarLambda1 and ZMTopTabBarLambda2.
 * Both are built once at class initialisation, and each getter returns the same shared instance on
 * every call.
 */
package app.ui.compose;

import lambdas.ComposableLambdas;

import functions.Function2;

public final class ZMTopTabBarSingletons {
    public static final ZMTopTabBarSingletons INSTANCE = new ZMTopTabBarSingletons();
    private static Function2 lambda1 = ComposableLambdas.composableLambdaInstance(1768811819, false, ZMTopTabBarLambda1.INSTANCE);
    private static Function2 lambda2 = ComposableLambdas.composableLambdaInstance(-648566660, false, ZMTopTabBarLambda2.INSTANCE);

    public final Function2 getLambda1() {
        return lambda1;
    }

    public final Function2 getLambda2() {
        return lambda2;
    }
}
