package dralalio.launcher.text

import android.view.animation.Interpolator
import android.widget.TextView
import app.launcher.AppEntry
import app.launcher.awaitEnd
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Typewriter cycles through apps.
 * To change the animation speed, modify the base values in [invoke].
 * To change the character timing curve, pass a custom [interpolator].
 */
class TypewriterAnimation(
        private val parent: AppComponent,
        private val dialog: ActionSheetDialog,
        private val view: TextView,
        private val interpolator: Interpolator
) : suspend (CoroutineScope) -> Unit {
  
  private suspend fun loadApps(): List<AppEntry> = withContext(Dispatchers.IO) {
    parent.appModel.allApps.toList()
  }
  
  override suspend fun invoke(scope: CoroutineScope) {
    // base timings (ms) for each phase - adjust these to change overall speed
    val initialDelayMs = 600L
    val fadeDurationMs = 300L
    val perCharacterDurationMs = 60L // upper bound per character, scaled by the interpolator
    val holdAfterTypingMs = 1200L

    // Cache items for the entire lifetime of this animation
    val entryNames = buildList {
      add(dialog.context.getString(R.string.app_name_untranslated))
      loadApps().forEach { add(it.title) }
    }
    var index = 0

    // Ends only when the coroutine is cancelled at one of the suspending delays or awaits.
    while (true) {
      // 1. Fade in with a slight delay
      delay(initialDelayMs)
      ViewAnimations.fadeIn(view, fadeDurationMs)

      // The list is never empty because the app name is always added first, so the modulo cannot
      // divide by zero and wraps back to it after the last title.
      val linkText = entryNames[index % entryNames.size]
      val length = linkText.length

      // 2. Add characters one-by-one; the trailing "l" cursor is shown until the text is complete
      for (i in 0..length) {
        val t = i.toFloat() / length // normalized progress 0..1
        val interpolated = interpolator.getInterpolation(t)
        // With a linear interpolator, halfway through the text the delay is 60 * 0.5 = 30 ms.
        val delayMs = (perCharacterDurationMs * interpolated).toLong()
        delay(delayMs)
        view.text = if (i != length) {
          linkText.substring(0, i) + "l"
        } else {
          linkText.substring(0, i)
        }
      }

      // 3. Wait before fading out
      delay(holdAfterTypingMs)
      // Text is cleared only after the fade-out ends, so it does not vanish mid-fade.
      ViewAnimations.fadeOut(view).awaitEnd()
      
      // 4. Increment index and clear text
      index++
      view.text = ""
    }
  }
}
