/*
 * Holds two composable lambdas for the top bar, wrapping TopBarLambda1 and TopBarLambda2. Both are
 * built once when the class initialises, so each getter returns the same instance on every call
 * and every caller shares it.
 */
package app.ui.compose;

import lambdas.ComposableLambdas;

import functions.Function2;

public final class TopBarButtonsSingletons {
    public static final TopBarButtonsSingletons INSTANCE = new TopBarButtonsSingletons();
    private static Function2 lambda1 = ComposableLambdas.composableLambdaInstance(1701420799, false, TopBarLambda1.INSTANCE);
    private static Function2 lambda2 = ComposableLambdas.composableLambdaInstance(-1549332397, false, TopBarLambda2.INSTANCE);

    public final Function2 getLambda1() {
        return lambda1;
    }

    public final Function2 getLambda2() {
        return lambda2;
    }
}
