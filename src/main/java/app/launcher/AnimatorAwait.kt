package app.launcher

import android.view.ViewPropertyAnimator

/** Suspends until the animation ends: [awaitAnimatorEnd] under the name the callers use */
suspend fun ViewPropertyAnimator.awaitEnd() = awaitAnimatorEnd()
