/*
 * Lists a post's vote options as radio buttons in a sibling layout and, after one is picked, hides
 * them and animates result bars in their place. bind clears the previous post and adds a button
 * per option. It then builds bars from known counts or asks the model for them. A pick records the
 * vote on the post and through the model.
 */
package dralalio.launcher.stream

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.transition.Fade
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import app.launcher.ContextColors
import androidx.core.math.MathUtils
import dralalio.launcher.R
import dralalio.launcher.backend.model.common.VoteOption

class VoteResultsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr)
{
    /**
     * Lengths scale so the largest count spans the full width.
     */
    class VoteBars(val counts: IntArray = IntArray(0), private val maxValue: Int = 0) {
        private val interpolator = AccelerateDecelerateInterpolator()
        var progress = 0f

        val count get() = counts.size

        fun barLength(index: Int): Float {
            // Each bar starts a bit later than the one above it as progress goes from 0 to 1
            val n = counts.size.toFloat() - 1f
            // With 3 bars n is 2 and each bar starts 0.25 later: bar 0 grows over progress 0 to
            // 0.5, bar 1 over 0.25 to 0.75, bar 2 over 0.5 to 1.
            val p = MathUtils.clamp(n * (progress - (n - 1f) / (n * n) * index), 0f, 1f)
            return interpolator.getInterpolation(p) * (counts[index].toFloat() / maxValue.toFloat())
        }
    }

    private val options = SparseArray<VoteOption>()
    /**
     * Looked up once on first use, so the view must already sit in its FrameLayout parent.
     */
    private val voteItemsLayoutLazy = lazy {
        (parent as FrameLayout).findViewById<LinearLayout>(R.id.stream_vote_items) as LinearLayout
    }
    private val voteItemsLayout: LinearLayout get() = voteItemsLayoutLazy.value
    private val barPaint = Paint().apply {
        color = ContextColors.getColor(context, R.color.stream_line)
        isAntiAlias = true
        strokeWidth = resources.displayMetrics.density * 24
        strokeCap = Paint.Cap.ROUND
    }
    private var currentResults: ClientPost? = null
    // The model the votes are sent through
    private var model: StreamModel? = null
    private var bars = VoteBars()

    private fun onVoteOptionSelected(sender: View) {
        val post = options[sender.id]
        // The row is marked voted, so binding it again shows the results directly.
        currentResults?.let { results -> results.voted = true; model?.vote(results.post.id, post.id) }

        TransitionManager.beginDelayedTransition(parent as ViewGroup, Fade())
        voteItemsLayout.visibility = View.INVISIBLE
        visibility = View.VISIBLE

        ValueAnimator.ofFloat(0f, 1f).run {
            // Each bar gets 600 ms, so 3 bars animate over 1.8 s after a 250 ms delay.
            duration = 600 * bars.count.toLong()
            addUpdateListener {
                bars.progress = it.animatedValue as Float
                invalidate()
            }
            startDelay = 250
            start()
        }
    }

    private fun buildBars() {
        currentResults?.voteCounts?.let { wth ->
            val counts = IntArray(wth.size()) { index ->
                wth.valueAt(index)
            }

            bars = VoteBars(counts, counts.maxOrNull() ?: 0)
        }
    }

    fun bind(post: ClientPost, model: StreamModel) {
        reset()

        currentResults = post
        this.model = model

        // Each option gets a fresh view id, which maps the clicked button back to its option.
        post.post.voteOptions?.forEach { option ->
            val id = View.generateViewId()
            options.put(id, option)
            val text = option.data.toString()
            voteItemsLayout.addView(RadioButton(context).apply {
                setId(id)
                setText(text)
                setOnClickListener(OptionClickListener(::onVoteOptionSelected))
            }, -1, -2)
        }

        // Without counts no bars are built here; the model is asked for them instead.
        if (post.voteCounts == null) {
            model.requestVotesForPost(post.post.id)
        } else {
            buildBars()
        }
        // After a vote the row keeps showing the results
        if (post.voted) {
            // Shows the finished bars at once, without animating.
            bars.progress = 1f
            voteItemsLayout.visibility = View.INVISIBLE
            visibility = View.VISIBLE
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Each option gets two slices of height with its bar mid-row: height 300 with 3 options
        // gives y 50, 150 and 250.
        val increments = height.toFloat() / (options.size() * 2)

        for (i in 0 until bars.counts.size) {
            val length = bars.barLength(i)
            val y = (i * 2 + 1) * increments
            val indicent = 16 * resources.displayMetrics.density
            // Bars run from 16 dp in on the left to at most 16 dp short of the right edge.
            val pos = indicent + length * (width - indicent * 2)
            canvas.drawLine(indicent, y, pos, y, barPaint)
        }
    }

    /**
     * Leaves model and bars untouched; bind calls this before taking a new post.
     */
    fun reset() {
        visibility = View.GONE
        voteItemsLayout.removeAllViews()
        voteItemsLayout.visibility = View.VISIBLE
        currentResults = null
        options.clear()
    }
}
