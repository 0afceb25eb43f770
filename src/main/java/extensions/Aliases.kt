package extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import app.compose.extensions.conditional as conditionalModifier
import app.compose.extensions.withDensity as densityOf

/** Helpers that callers import from `extensions`; each forwards to the one in app.compose.extensions. */
fun Modifier.conditional(condition: Boolean, modifier: Modifier.() -> Modifier): Modifier = conditionalModifier(condition, modifier)

@Composable
fun <T> withDensity(converter: Density.() -> T): T = densityOf(converter)
