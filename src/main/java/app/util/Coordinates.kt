package app.util

/** A coordinate the API left out: items without a position carry 0.0 (see IxvarioItem). */
fun Double.isMissing(): Boolean = this == 0.0 || isNaN()
