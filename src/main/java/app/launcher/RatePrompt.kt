package app.launcher

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.content.SharedPreferences
import androidx.core.content.edit
import dralalio.launcher.savesystem.RemoteConfig
import dralalio.launcher.util.LauncherUtil
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

/**
 * Asks user for store rate, if enabled in remote config.
 */
class RatePrompt(
    private val host: ActivityEventHub,
    private val context: Context,
    private val preferences: SharedPreferences,
    private val settings: RemoteConfig
) {
    private val reviewManager by LauncherUtil.unsafeLazy {
        ReviewManagerFactory.create(context)
    }

    fun showRatePrompt(onShown: (() -> Unit)? = null, force: Boolean = false) {
        val time = System.currentTimeMillis()
        // The stored stamp starts at 0, so the first call always passes; force skips only this
        // 7-day wait (604,800,000 ms), never the remote switch below.
        if (time - preferences.getLong(LAST_RATE_PROMPT_DATE_KEY, 0) < AD_SHOWING_INTERVAL && !force) {
            return
        }

        // Any value other than true keeps the prompt off, even when forced.
        if(settings.getBoolean(SHOW_RATE_PROMPT) != true) {
            return
        }

        // request a flow
        reviewManager.requestReviewFlow().addOnCompleteListener(
            object: OnCompleteListener<ReviewInfo> { override fun onComplete(task: Task<ReviewInfo>) {
                // A failed request stores no stamp and never calls onShown, so the next call may
                // try again at once.
                if (!task.isSuccessful()) {
                    return
                }

                this@RatePrompt.host.notifyActivities { reference ->
                    reference.get()?.run {
                        // We got the ReviewInfo object
                        val reviewInfo = task.getResult()
                        val flow = reviewManager.launchReviewFlow(this, reviewInfo)

                        // The call time from above is stored, and only once a live activity took
                        // the launch; without one the interval never starts.
                        preferences.edit {
                            putLong(LAST_RATE_PROMPT_DATE_KEY, time)
                        }

                        if (onShown != null) {
                            // onShown does not check the result, so it runs whether or not the
                            // flow succeeded.
                            flow.addOnCompleteListener(object: OnCompleteListener<Void> { override fun onComplete(p0: Task<Void>) {
                                onShown()
                            }})
                        }
                    }
                }
            }

        })
    }

    /** The settings were left: the prompt shows when it is due (at most weekly, when the remote config allows it). */
    fun onSettingsClosed() = showRatePrompt()

    /**
     * Launches the store's in-app review from the activity of [view]. `false` when there is no activity to
     * show it in; when the review cannot be had later, the store page opens.
     */
    fun launch(view: View): Boolean {
        var ctx: Context? = view.context
        // A wrapper chain that ends without an activity gives null, and launch returns false.
        while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
        val activity = ctx as? Activity ?: return false
        reviewManager.requestReviewFlow().addOnCompleteListener(
            object : OnCompleteListener<ReviewInfo> { override fun onComplete(task: Task<ReviewInfo>) {
                if (task.isSuccessful()) {
                    reviewManager.launchReviewFlow(activity, task.getResult())
                } else {
                    StoreHelper.openStorePage(activity)
                }
            }})
        // true only means the request started, not that anything was shown.
        return true
    }

    companion object {
        private const val SHOW_RATE_PROMPT = "show_rate_prompt"
        private const val AD_SHOWING_INTERVAL = 7 * 24 * 60 * 60 * 1000L //7 days
        private const val LAST_RATE_PROMPT_DATE_KEY = "dralalio.launcher.key.LAST_RATE_PROMPT_SHOWN_DATE"
    }
}
