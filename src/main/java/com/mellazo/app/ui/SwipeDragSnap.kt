package com.mellazo.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

/** Moves the swipe offset by [d], kept between fully revealed and closed. */
internal fun swipeDragSnap(
    offset: Animatable<Float, AnimationVector1D>,
    d: Float,
    revealPx: Float,
): suspend CoroutineScope.() -> Unit = {
    offset.snapTo(
        (offset.value + d).coerceIn(-revealPx, 0f)
    )
}
