/*
 * Shows a first-start sheet that, once laid out, fades in a tinted background, plays a logo
 * animation, then reveals the body, legal text and continue button in timed steps. Tapping
 * continue, or the model's ready signal, leads to finishFirstStart, which posts a completion event
 * and dismisses the sheet. On close, the content and three tinted background layers slide down in
 * a stagger and are removed. The firstStartFinished flag is shared between the ready observer and
 * the click path so completion runs once. System UI changes show or hide the settings button.
 */
package app.launcher

import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.InflatingSheet
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtil
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FirstStartDialog(
        dialogHost: DialogHost, owner: DialogOwner) :
        InflatingSheet<DialogOwner>(dialogHost, owner),
        ViewTreeObserver.OnGlobalLayoutListener,
        View.OnSystemUiVisibilityChangeListener {

    override val layoutResId: Int get() = R.layout.first_start_dialog

    /**
     * Property initializers run in declaration order, so the root must be inflated before every
     * findViewById below it.
     */
    private val dialogRoot: ViewGroup = inflateContent()
    private val animationView = dialogRoot.findViewById(R.id.logo) as LottieAnimationView
    private val progressBar = dialogRoot.findViewById(R.id.progress_bar) as ProgressBar
    private val containerView: View = dialogRoot.findViewById(R.id.terms_container)
    /**
     * Inflated without attaching; init adds it to the container at index 0 so it draws behind the
     * container's other children.
     */
    private var backgroundView: View =
            inflater.inflate(R.layout.first_start_background, containerView(), false)
    private var positiveButton: TextView = dialogRoot.findViewById(R.id.button_positive) as TextView
    private val negativeButton: TextView = dialogRoot.findViewById(R.id.button_negative) as TextView
    private val bodyText: TextView = dialogRoot.findViewById(R.id.usp_text) as TextView
    private val legalText: TextView = dialogRoot.findViewById(R.id.legal_text) as TextView

    /**
     * The cast throws ClassCastException if the host's UI connection is not a HomeActivity.
     */
    private val activity: HomeActivity = host.uiConnection as HomeActivity

    /**
     * Guards finishFirstStart so the event and dismiss happen at most once, even if both the ready
     * observer and the continue button reach it.
     */
    private var firstStartFinished = false

    init {
        ViewUtil.setBackgroundTint(
                ContextColors.getColor(coreHost.context, R.color.niagara_dark_blue),
                backgroundView)
        // onGlobalLayout starts the reveal only after the views have been measured, and it
        // unregisters itself.
        dialogRoot.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Alpha 0 and an invisible root make the later fade-ins start from nothing.
        backgroundView.alpha = 0f
        dialogRoot.visibility = View.INVISIBLE
        containerView().addView(backgroundView, 0)
        // Completion fires only when ready is true and the model is valid; the continue button can
        // reach the same method.
        model.ready.observe(dialogHost, Observer { completed ->
            if (completed && model.isValid()) {
                finishFirstStart()
            }
        })
        activity.addSystemUiVisibilityListener(this)
        // Paired with setHomeMode(false) and the listener removal in onClose.
        activity.setHomeMode(true)
    }

    /**
     * Formats the positive label and both link labels into the terms string, then finds each label
     * with indexOf and spans it. For example, if the text is "Tap Agree to accept Privacy Policy
     * and Terms", the privacy span covers indexes 20 to 34. indexOf matches the first occurrence
     * only.
     */
    private fun applyLinkSpans(tv: TextView) {
        val context = coreHost.context
        val privacyLinkSpan = PrivacyLinkSpan(context)
        val termsLinkSpan = TermsLinkSpan(context)

        val linkFont = context.getString(R.string.terms_privacy_policy)
        val linkFont2 = context.getString(R.string.terms_terms_of_service)
        val linkText = context.getString(
                R.string.terms_text,
                context.getString(R.string.terms_positive),
                linkFont,
                linkFont2)
        val tosLocation = linkText.indexOf(linkFont2)
        val privacyPolicyLocation = linkText.indexOf(linkFont)
        val styledLinkText = SpannableStringBuilder(linkText)
        styledLinkText.setSpan(
                privacyLinkSpan,
                privacyPolicyLocation, privacyPolicyLocation + linkFont.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        styledLinkText.setSpan(
                termsLinkSpan,
                tosLocation, tosLocation + linkFont2.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod the clickable spans would not receive taps.
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.setText(styledLinkText, TextView.BufferType.SPANNABLE)
    }

    /**
     * Launches its own coroutine and returns at once. The progress bar appears only after the
     * button's fade-out ends, so the two never overlap.
     */
    private fun showProgressBar() {
        coroutineScope.launch {
            val fadeOut = ViewAnimations.fadeOut(positiveButton)
            fadeOut.awaitAnimatorEnd()
            progressBar.visibility = View.VISIBLE
            ViewAnimations.fadeInLong(progressBar)
        }
    }

    /**
     * Moves by the container height. With a height of 1800, down goes from 0 to 1800 and slides
     * off the bottom, while up goes from -1800 to 0 and slides in from above. startOffset delays
     * the start in milliseconds.
     */
    private fun createSlideAnimation(startOffset: Int, down: Boolean): Animation {
        val sheetContentHeight = containerView().height
        val startHeight =
                (if (down) 0 else -sheetContentHeight).toFloat()
        val endHeight =
                (if (down) sheetContentHeight else 0).toFloat()
        val slideAnimation =
                TranslateAnimation(0f, 0f, startHeight, endHeight)
        slideAnimation.interpolator = if (down)
            ViewAnimations.linearOutSlowInInterpolator
        else
            ViewAnimations.fastOutSlowInInterpolator
        slideAnimation.duration = 1500
        slideAnimation.startOffset = startOffset.toLong()
        return slideAnimation
    }

    private fun finishFirstStart() {
        if (firstStartFinished) {
            return
        }
        firstStartFinished = true
        // check throws IllegalStateException if the model is not valid at completion.
        check(model.isValid())
        coreHost.eventBus.post(OnboardingCompleteAction(coreHost, model), true)
        // Dismiss is posted to the current thread's looper instead of being called inside the
        // observer or click callback.
        Handler().post { this.dismiss() }
    }

    override fun onContentReady() {
        // No-op.
    }

    override fun onClose() {
        super.onClose()
        activity.removeSystemUiVisibilityListener(this)
        activity.setHomeMode(false)
        // Skips the exit animation once the activity is destroyed.
        if (host.uiConnection.isDestroyed) {
            return
        }
        check(model.isValid())
        val layoutInflater = host.uiConnection.layoutInflater

        val topBackground = layoutInflater.inflate(R.layout.first_start_background, containerView(), false)
        val middleBackground = layoutInflater.inflate(R.layout.first_start_background, containerView(), false)
        ViewUtil.setBackgroundTint(ContextColors.getColor(coreHost.context, R.color.niagara_light_blue), topBackground)
        ViewUtil.setBackgroundTint(ContextColors.getColor(coreHost.context, R.color.niagara_mid_blue), middleBackground)
        // Both layers are inserted at index 0. The result is top at 0, middle at 1 and the dark
        // background at 2, so top is drawn furthest back.
        containerView().addView(middleBackground, 0)
        containerView().addView(topBackground, 0)

        // Offsets of 0, 0, 100 and 200 ms make the content and dark layer leave first, uncovering
        // the mid and then the light layer, which follow.
        val slideAnimation1 = createSlideAnimation(0, true)
        val slideAnimation2 = createSlideAnimation(0, true)
        val slideAnimation3 = createSlideAnimation(100, true)
        val slideAnimation4 = createSlideAnimation(200, true)
        dialogRoot.startAnimation(slideAnimation1)
        backgroundView.startAnimation(slideAnimation2)
        middleBackground.startAnimation(slideAnimation3)
        topBackground.startAnimation(slideAnimation4)
        // Each listener removes its own view once its slide ends, leaving the container as before.
        slideAnimation1.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                containerView().removeView(dialogRoot)
            }
        })
        slideAnimation2.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                containerView().removeView(backgroundView)
            }
        })
        slideAnimation3.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                containerView().removeView(middleBackground)
            }
        })
        slideAnimation4.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                containerView().removeView(topBackground)
            }
        })
    }

    override fun onGlobalLayout() {
        // Removed first so the reveal sequence runs only on the first layout pass.
        dialogRoot.viewTreeObserver.removeOnGlobalLayoutListener(this)
        coroutineScope.launch {
            // After 600 ms the background fades, the root appears, and the logo plays to its end.
            // Then the body shows, and after 400 ms the legal text. After another 400 ms the
            // continue button appears.
            delay(600)

            // Start showing UI elements of the dialog.
            val fadeIn1 = ViewAnimations.fadeInLong(backgroundView).withLayer()
            fadeIn1.awaitAnimatorEnd()
            dialogRoot.visibility = View.VISIBLE
            animationView.playAnimation()
            animationView.awaitLottieAnimationEnd()
            ViewAnimations.fadeIn(bodyText)
            delay(400)
            containerView.visibility = View.VISIBLE
            // Kept invisible but laid out until its own fade-in step.
            positiveButton.visibility = View.INVISIBLE
            ViewAnimations.fadeIn(legalText)
            delay(400)
            positiveButton.visibility = View.VISIBLE
            ViewAnimations.fadeIn(positiveButton)
        }

        val legalText = dialogRoot.findViewById(R.id.legal_text) as TextView
        // Captured by the click listener so repeated taps after the first are ignored.
        var fromClick = false
        applyLinkSpans(legalText)
        positiveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (fromClick) {
                    return
                }
                fromClick = true
                model.onContinue()
                // Animated flag: show progress, wait 2 s, then finish. Model already ready: finish
                // now. Otherwise: show progress and let the ready observer finish later.
                if (FeatureFlags.useAnimatedContinue()) {
                    coroutineScope.launch {
                        showProgressBar()
                        delay(2000)
                        finishFirstStart()
                    }
                } else if (model.ready.value == true) {
                    finishFirstStart()
                } else {
                    showProgressBar()
                }
            }
        })

        negativeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps only act while the button is visible and not fully transparent.
                if (negativeButton.visibility == View.VISIBLE && negativeButton.alpha != 0f) {
                    LauncherUtil.openHomeSettings(coreHost.context, v)
                }
            }
        })
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // If the fullscreen flag is cleared, the settings button fades in. If visibility includes
        // SYSTEM_UI_FLAG_FULLSCREEN, it fades out.
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != View.SYSTEM_UI_FLAG_FULLSCREEN) {
            ViewAnimations.fadeIn(negativeButton)
        } else {
            ViewAnimations.fadeOut(negativeButton)
        }
    }

    companion object
}
