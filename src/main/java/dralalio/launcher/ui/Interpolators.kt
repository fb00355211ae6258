package dralalio.launcher.ui

import android.view.animation.Interpolator
import dralalio.launcher.util.ViewAnimations

// The getter forms the system UI animations call the shared interpolators by.
fun ViewAnimations.getFastOutSlowInInterpolator(): Interpolator = fastOutSlowInInterpolator

/**
 * Both return the shared instances; no interpolator is made per call.
 */
fun ViewAnimations.getLinearOutSlowInInterpolator(): Interpolator = linearOutSlowInInterpolator
