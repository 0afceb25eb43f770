package app.compose.extensions

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import J1.d_2
import J1.k_2
import J1.r

fun d_2.dpToSize(dp: Int): Long = C0(dp)

fun d_2.toPx(dp: Float): Float = c1(dp)

@Composable
fun Float.toPxComposable(): Float = LocalDensity.current.toPx(this)

fun d_2.roundToPx(sp: Long): Int = j1(sp)

// Packs the rounded width into the upper and the rounded height into the lower 32 bits.
fun d_2.toIntSize(size: Long): Long =
    r.c((n1(k_2.h(size)).toLong() shl 32) or (n1(k_2.g(size)).toLong() and 0xFFFFFFFFL))
