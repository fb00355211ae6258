package common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.view.GestureDetector
import android.view.MotionEvent

/** Intents of the Locale / Tasker plug-in protocol. */
object LocaleIntents {
    /**
     * These action and extra names are fixed by the Locale plug-in protocol; host apps send
     * exactly these strings.
     */
    const val ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING"
    const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
    const val EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"

    /**
     * True when the plug-in edit request is an old one brought back from the recent apps (its edit was answered
     * already): only a fresh one (with or without the bundle of the setting it edits) opens the editor.
     */
    fun isPluginIntent(intent: Intent): Boolean =
        intent.action == ACTION_EDIT_SETTING && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
}

object WindowTokenUtils {
    /** The token of the activity's window, null before it is attached. */
    fun getWindowToken(activity: Activity): IBinder? = activity.window?.decorView?.windowToken
}

/** A gesture detector whose flings can be switched off. */
class GestureHelper(context: Context, private val listener: GestureDetector.OnGestureListener) {

    /**
     * Starts off: flings are dropped until setFlingEnabled(true).
     */
    private var flingEnabled = false

    /**
     * Every other callback goes straight to listener by delegation. A fling with a null first
     * event counts as not handled.
     */
    private val detector = GestureDetector(context, object : GestureDetector.OnGestureListener by listener {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
            flingEnabled && e1 != null && listener.onFling(e1, e2, velocityX, velocityY)
    })

    fun setFlingEnabled(enabled: Boolean) {
        flingEnabled = enabled
    }

    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
