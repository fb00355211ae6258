package common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.view.GestureDetector
import android.view.MotionEvent

/** Intents of the Locale / Tasker plug-in protocol. */
object LocaleIntents {
    const val ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING"
    const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
    const val EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB"

    /** True when the intent is a plug-in edit request that carries the plug-in's bundle. */
    fun isPluginIntent(intent: Intent): Boolean =
        intent.action == ACTION_EDIT_SETTING && intent.hasExtra(EXTRA_BUNDLE)
}

object WindowTokenUtils {
    /** The token of the activity's window, null before it is attached. */
    fun getWindowToken(activity: Activity): IBinder? = activity.window?.decorView?.windowToken
}

/** A gesture detector whose flings can be switched off. */
class GestureHelper(context: Context, private val listener: GestureDetector.OnGestureListener) {

    private var flingEnabled = false

    private val detector = GestureDetector(context, object : GestureDetector.OnGestureListener by listener {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
            flingEnabled && e1 != null && listener.onFling(e1, e2, velocityX, velocityY)
    })

    fun setFlingEnabled(enabled: Boolean) {
        flingEnabled = enabled
    }

    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
