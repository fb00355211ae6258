package app.launcher

import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.animation.Interpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import dralalio.launcher.util.ViewAnimations

/** The activity an app launch or its details are sent for. */
typealias LaunchItem = ComponentKey

/** This launcher's own activities. */
object LayoutFlags {
    /** The home activity. */
    val launcherComponent = ComponentName("dralalio.launcher", "dralalio.launcher.ui.HomeActivity")

    /**
     * The same ComponentName as launcherComponent.
     */
    val component: ComponentName get() = launcherComponent
}

/** A group of App rows: the activities of one package of one user. */
class EntryGroup(
    val packageName: String,
    val user: Long,
    val count: Int
)

/** An icon tinted with [foreground] on a circle of [background]. */
@Suppress("FunctionName")
fun TintedIcon(context: Context, icon: Drawable?, background: Int, foreground: Int): Drawable =
    TintedIconDrawable(context, icon, foreground, background)

/**
 * One shared instance of each interpolator serves every caller.
 */
val ViewAnimations.FAST_OUT_SLOW_IN_INTERPOLATOR: Interpolator get() = fastOutSlowIn

val ViewAnimations.LINEAR_OUT_SLOW_IN_INTERPOLATOR: Interpolator get() = linearOutSlowIn

/**
 * Created once when the file is loaded and returned by every read.
 */
private val fastOutSlowIn = FastOutSlowInInterpolator()
private val linearOutSlowIn = LinearOutSlowInInterpolator()

/** The source of the app list and its order (the graph's preferenceStore2). */
typealias PreferenceStore = ShortcutCallback

/** A row made for an item by a presenter. */
typealias ItemView = ListItemBase

/** The home model as the scrollbar presenter sees it. */
typealias HomeScreenPresenter = ProfileStore

/** Records an error that has no context at hand. */
fun reportError(exception: Throwable) = ErrorReporter.recordException(exception)

/** A drawable resource in the given context. */
fun getDrawable(context: Context, resId: Int): Drawable? = androidx.core.content.ContextCompat.getDrawable(context, resId)

/** Waits until the animation has ended (the name the onboarding dialog calls). */
suspend fun android.view.ViewPropertyAnimator.awaitAnimationEnd() {
    // withEndAction runs only when the animation ends normally. After a cancel, this waits until
    // the coroutine itself is cancelled. The isActive check avoids resuming a cancelled
    // continuation.
    kotlinx.coroutines.suspendCancellableCoroutine<Unit> { cont ->
        withEndAction { if (cont.isActive) cont.resume(Unit) {} }
    }
}

/** Records an error; the context is where it happened (the home code passes it). */
fun logError(exception: Throwable, context: Context) = ErrorReporter.recordException(exception)

/** Records an exception through the reporter (the usage ranking's form). */
fun ErrorReporter.logException(exception: Throwable) = recordException(exception)

/** Calls [listener] with the window insets of [view] and its padding and margins as laid out (the dialogs' form). */
fun setInsetsListener(
    view: android.view.View,
    listener: (view: android.view.View, insets: android.view.WindowInsets, paddingRect: android.graphics.Rect, marginRect: android.graphics.Rect) -> Unit
) = view.setInsetsListener(listener)
