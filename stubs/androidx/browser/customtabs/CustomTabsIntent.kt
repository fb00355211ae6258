// Stands in for androidx.browser's CustomTabsIntent (androidx.browser is not served): builds a VIEW
// intent carrying the Custom Tabs extras that browsers read, and starts it with the chosen animations.
package androidx.browser.customtabs

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class CustomTabsIntent private constructor(val intent: Intent, private val startAnimationBundle: Bundle?) {

    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent, startAnimationBundle)
    }

    class Builder {
        private val intent = Intent(Intent.ACTION_VIEW)
        private var startAnimationBundle: Bundle? = null

        fun setStartAnimations(context: Context, enterResId: Int, exitResId: Int): Builder {
            startAnimationBundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle()
            return this
        }

        fun setExitAnimations(context: Context, enterResId: Int, exitResId: Int): Builder {
            intent.putExtra(
                EXTRA_EXIT_ANIMATION_BUNDLE,
                ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle()
            )
            return this
        }

        fun setToolbarColor(color: Int): Builder {
            intent.putExtra(EXTRA_TOOLBAR_COLOR, color)
            return this
        }

        fun setSecondaryToolbarColor(color: Int): Builder {
            intent.putExtra(EXTRA_SECONDARY_TOOLBAR_COLOR, color)
            return this
        }

        fun setShowTitle(showTitle: Boolean): Builder {
            intent.putExtra(EXTRA_TITLE_VISIBILITY_STATE, if (showTitle) SHOW_PAGE_TITLE else NO_TITLE)
            return this
        }

        fun build(): CustomTabsIntent {
            if (!intent.hasExtra(EXTRA_SESSION)) {
                // a tab without a session: browsers still open it as a Custom Tab
                intent.putExtras(Bundle().apply { putBinder(EXTRA_SESSION, null) })
            }
            return CustomTabsIntent(intent, startAnimationBundle)
        }
    }

    companion object {
        const val EXTRA_SESSION = "android.support.customtabs.extra.SESSION"
        const val EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"
        const val EXTRA_SECONDARY_TOOLBAR_COLOR = "android.support.customtabs.extra.SECONDARY_TOOLBAR_COLOR"
        const val EXTRA_TITLE_VISIBILITY_STATE = "android.support.customtabs.extra.TITLE_VISIBILITY"
        const val EXTRA_EXIT_ANIMATION_BUNDLE = "android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE"
        const val NO_TITLE = 0
        const val SHOW_PAGE_TITLE = 1
    }
}
