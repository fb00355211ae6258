/*
 * Shows the screen for an already unlocked purchase: a card slides up off a cover and its text and
 * buttons fade in, and the reverse runs on removal. Views come from the inflated layout in field
 * initializers, and init wires the subscription buttons only when the purchase state reports a
 * subscription. The suspend hooks await each spring before starting the next step, and a flag
 * keeps the card show and hide calls from repeating. The presenter is started on attach and
 * stopped on stop, and the purchase date is queried in a coroutine on the activity's lifecycle
 * scope.
 */
package dralalio.launcher.purchase.ui

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.launcher.AnimationBase
import app.launcher.AttributeUtils
import app.launcher.FavoritesLayout
import app.launcher.SpringAnimator
import app.launcher.animateTo
import app.launcher.reset
import app.launcher.applySpringConfig
import app.launcher.await
import app.launcher.awaitAnimatorEnd
import app.launcher.awaitAnimatorStop
import app.launcher.logError
import app.launcher.setInsetsListener
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseReceiver
import dralalio.launcher.util.ViewAnimations
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProUnlockedBackground(
    session: BillingSession,
    receiver: PurchaseReceiver,
) : PurchaseBackground(session, R.layout.purchase_activity_unlocked), FavoritesLayout.LayoutListener {
    private val cardView = contentView.findViewById<View>(R.id.card_view)
    private val cardCover = contentView.findViewById<View>(R.id.card_cover)
    private val purchaseDateText = contentView.findViewById<TextView>(
        R.id.purchase_date_text,
    )
    private val actionButton = contentView.findViewById<TextView>(R.id.manage_sub_button)
    private val changeSubPeriodButton: TextView =
        contentView.findViewById(R.id.change_sub_period_button)
    private val discoverFeaturesButton: TextView =
        contentView.findViewById(R.id.discover_features_button)
    private val headerTextView = contentView.findViewById<TextView>(R.id.header_text_view)
    /**
     * Started in onAttachSuspend and stopped in onStop.
     */
    private var presenter = SensorTiltController(activity, cardView, container)
    /**
     * Springs the cover's elevation up to the elevation_pro_background dimension on entry and back
     * down to 0 on removal.
     */
    private val elevationAnimator = SpringAnimator(cardCover, ViewAnimations.elevationProperty)
        .apply { applySpringConfig(10f, .75f) }
    /**
     * Slides the card vertically; entry springs it to 0 from an offset set in onEnterSuspend.
     */
    private val translationAnimator = SpringAnimator(cardView, AnimationBase.TRANSLATION, 0f)
        .apply { applySpringConfig(50f, .85f) }
    private val alphaAnimator = SpringAnimator(cardView, AnimationBase.TRANSLATION, 0f)
        .apply { applySpringConfig(2f, 0f) }
    /**
     * Lets showCard and hideCard act only when the state actually changes, so repeated calls do
     * nothing.
     */
    private var isCardShown = false

    init {
        // The cover starts flat so the elevation spring in onEnterSuspend rises from zero.
        cardCover.elevation = 0f
        actionButton.setInsetsListener(BottomInsetMarginApplier)
        // Without a subscription these buttons keep whatever visibility the layout gives them.
        if (billing.purchaseState.isSubscribed) {
            actionButton.visibility = View.VISIBLE
            actionButton.setOnClickListener {
                billing.openManageSubscription()
            }
            // takeIf yields null when the receiver refuses, so the run block is skipped and this
            // button stays as laid out.
            changeSubPeriodButton.takeIf {
                receiver.canChangeSubPeriod()
            }?.run {
                visibility = View.VISIBLE
                // The label is filled asynchronously, and the coroutine ends with the activity's
                // lifecycle.
                activity.lifecycleScope.launch(
                    block = PlanLabelCoroutine(this, session.uiConnection.appComponent, session),
                )
                setOnClickListener {
                    billing.tryChangeSubscriptionPeriod(
                        session.uiConnection.appComponent,
                        activity,
                    )
                }
            }
        }
        // Wired whether or not the user is subscribed.
        discoverFeaturesButton.setOnClickListener(HelpLinkClickListener(session))
    }

    /**
     * Set only inside the coroutine after the text is written.
     */
    private var dateLoaded = false

    private fun loadPurchaseDate() {
        if (dateLoaded) {
            return
        }
        activity.lifecycleScope.launch {
            val purchaseDate = billing.queryEarliestPurchaseDate()
            val dateFormat = try {
                // If formatting throws, null is passed as the format argument, so the date text is
                // still set.
                SimpleDateFormat.getDateInstance().format(purchaseDate)
            } catch (e: IllegalArgumentException) {
                logError(e, "Cannot format $purchaseDate")
                null
            }
            purchaseDateText.text = activity.getString(R.string.purchase_pro_date, dateFormat)
            dateLoaded = true
        }
    }

    private fun hideCard() {
        if (!isCardShown) {
            return
        }
        isCardShown = false
        alphaAnimator.reset()
    }

    private fun showCard() {
        if (isCardShown) {
            return
        }
        isCardShown = true
        // Scaled by screen density, so at density 3 the start velocity is 60.
        alphaAnimator.setStartVelocity(AttributeUtils.density(activity) * 20f)
        alphaAnimator.animateTo(0f)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.start()
        showCard()
    }

    override fun onStop() {
        super.onStop()
        presenter.stop()
        hideCard()
    }

    override suspend fun onEnterSuspend() {
        ViewAnimations.fadeIn(cardCover).await()
        elevationAnimator.animateTo(activity.resources.getDimension(R.dimen.elevation_pro_background))
        elevationAnimator.awaitAnimatorEnd()
        // Places the card over the cover before sliding it up: with the cover at y 900 and the
        // card at y 300, translationY becomes 600, and the spring to 0 then moves it up.
        cardView.translationY = cardCover.y - cardView.y
        // Lifts the cover, texts and buttons to the card's elevation, so none of them is drawn
        // beneath it.
        val elevation = cardView.elevation
        cardCover.translationZ = elevation
        headerTextView.translationZ = elevation
        purchaseDateText.translationZ = elevation
        actionButton.translationZ = elevation
        changeSubPeriodButton.translationZ = elevation
        discoverFeaturesButton.translationZ = elevation
        cardView.visibility = View.VISIBLE
        translationAnimator.animateTo(0f)
        translationAnimator.awaitAnimatorEnd()
        showCard()
        // The three fades are staggered by 1200 ms, and only the last is awaited, so entry ends
        // once the discover button is opaque.
        SpringAnimator(purchaseDateText, AnimationBase.ALPHA).apply {
            applySpringConfig(10f)
            animateTo(1f)
        }
        delay(1200)
        SpringAnimator(headerTextView, AnimationBase.ALPHA).apply {
            applySpringConfig(10f)
            animateTo(1f)
        }
        delay(1200)
        SpringAnimator(discoverFeaturesButton, AnimationBase.ALPHA).apply {
            applySpringConfig(10f)
            animateTo(1f)
        }.awaitAnimatorEnd()
    }

    override suspend fun onRemoveSuspend() {
        // These fades are not awaited and run alongside the card's slide.
        ViewAnimations.fadeOut(headerTextView)
        ViewAnimations.fadeOut(purchaseDateText)
        ViewAnimations.fadeOut(discoverFeaturesButton)
        hideCard()
        // Slide the card back onto the cover
        val translationY =
            cardCover.y - cardView.y + cardView.translationY
        translationAnimator.animateTo(translationY)
        translationAnimator.awaitAnimatorStop()
        // Hidden only after the spring stops, so it disappears after reaching the cover.
        cardView.visibility = View.GONE
        elevationAnimator.animateTo(0f)
        elevationAnimator.awaitAnimatorStop()
        ViewAnimations.fadeOut(cardCover).await()
        // The base removal runs last, after the cover has faded.
        super.onRemoveSuspend()
    }

    override suspend fun onAttachSuspend() {
        presenter.start()
        loadPurchaseDate()
        // Eight times the card width: a 400 px card gets a camera distance of 3200.
        cardView.cameraDistance = 8 * cardView.width.toFloat()
        super.onAttachSuspend()
    }

    override fun onLayoutChanged(layout: FavoritesLayout) {
        TODO("not implemented")
    }

    companion object
}
