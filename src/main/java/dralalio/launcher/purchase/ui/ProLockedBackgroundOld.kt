/*
 * Plays a staged entrance animation on a purchase screen and runs an exit animation before
 * teardown. Six spring animators are built once from views in the inflated layout. startAnimation
 * offsets the logo view, starts its two animators, then starts the title, description and article
 * animators after fixed delays, and suspends until the article animation ends.
 * destroyAndWaitForAnimation animates the whole content view to zero and waits for it before the
 * base class teardown runs. The article text is underlined and opens a page in a custom tab when
 * tapped.
 */
package dralalio.launcher.purchase.ui

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import app.launcher.AnimationBase
import app.launcher.AttributeUtils
import app.launcher.SpringAnimator
import app.launcher.animateTo
import app.launcher.applySpringConfig
import app.launcher.awaitAnimatorEnd
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.util.LinkOpener
import kotlinx.coroutines.delay

class ProLockedBackgroundOld(session: BillingSession) :
    PurchaseBackground(session, R.layout.purchase_activity_locked_old) {

    private val backgroundView: View = contentView.findViewById(R.id.logo)
    private val titleView: TextView = contentView.findViewById(R.id.pro_title)
    private val descriptionView: TextView = contentView.findViewById(R.id.pro_description)
    private val articleView: TextView = contentView.findViewById(R.id.pro_article)

    private val backgroundAnimator = SpringAnimator(contentView, AnimationBase.interpolator).apply {
        applySpringConfig(80f)
    }
    private val logoAnimator = SpringAnimator(backgroundView, AnimationBase.interpolator).apply {
        applySpringConfig(60f)
    }
    private val backgroundFadeAnimator = SpringAnimator(
        backgroundView,
        AnimationBase.articleInterpolator
    ).apply {
        applySpringConfig(10f)
    }
    private val titleAnimator =
        SpringAnimator(titleView, AnimationBase.interpolator).apply {
            applySpringConfig(10f)
        }
    private val descriptionAnimator = SpringAnimator(descriptionView, AnimationBase.interpolator).apply {
        applySpringConfig(20f)
    }
    private val articleAnimator =
        SpringAnimator(articleView, AnimationBase.interpolator).apply {
            applySpringConfig(80f)
        }

    init {
        // OR-ing keeps the view's existing paint flags and only adds underlining.
        articleView.paintFlags = articleView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        articleView.setOnClickListener {
            LinkOpener.openCustomTab(activity, "https://blog.example/announcing-pro")
        }
    }

    override suspend fun startAnimation() {
        super.startAnimation()

        // This is set before the logo's animators start, so the logo begins offset by the
        // material24 dimension.
        backgroundView.translationY =
            AttributeUtils.getDimension(activity, R.dimen.material24)
        backgroundFadeAnimator.animateTo(0f)
        logoAnimator.animateTo(1f)

        // Counting only the delays, the title starts 400 ms after the logo, the description at 800
        // ms and the article at 1400 ms.
        delay(400)

        titleAnimator.animateTo(1f)

        delay(400)

        descriptionAnimator.animateTo(1f)

        delay(600)

        articleAnimator.animateTo(1f)
        // Only the article animation is awaited, so startAnimation returns when that last-started
        // animation ends.
        articleAnimator.awaitAnimatorEnd()
    }

    override suspend fun destroyAndWaitForAnimation() {
        backgroundAnimator.animateTo(0f)
        // The content animation must finish before the base class teardown runs.
        backgroundAnimator.awaitAnimatorEnd()

        super.destroyAndWaitForAnimation()
    }

}
