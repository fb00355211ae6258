/*
 * Builds one settings page inside the shared settings container: the constructor inflates the page
 * layout into the container, binds a preferences adapter rooted at the section's screen, and fills
 * in the header, logo and insets. A PendingMove chain links each page to the one it was opened
 * from. Clicks on sub-screens navigate forward with the current section as parent, and
 * performSectionAction walks one step back. animateIn and animateOut scale and fade the page root;
 * animateOut also detaches the click listener and, once finished, removes the page from the
 * container.
 */
package app.launcher

import android.animation.AnimatorInflater
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.settings.SettingsViewModelProvider
import dralalio.launcher.settings.getActivity
import dralalio.launcher.settings.getContainer
import dralalio.launcher.settings.getLauncherComponent
import dralalio.launcher.settings.getNavigation
import dralalio.launcher.ui.MotionLayoutRubberBandChild
import dralalio.launcher.util.ViewAnimations

@Suppress("LeakingThis")
open class SettingsScreen(
    private val settingsProvider: SettingsViewModelProvider,
    private val section: PendingMove,
    @LayoutRes private val layoutRes: Int = R.layout.settings_screen_default,
    hideLogo: Boolean = false,
) : PreferencesAdapter.Listeners {
    protected val settings get() = settingsProvider
    protected val screen = settingsProvider.getLauncherComponent()
    private val context = screen.context
    private val parentView = settingsProvider.getContainer()
    /**
     * The layout is inflated without attaching, then added to the container explicitly, so the
     * page is in the view tree as soon as the object is constructed.
     */
    protected val rootView = settingsProvider.getActivity().layoutInflater.inflate(
        layoutRes, parentView, false,
    ).also(parentView::addView) as ViewGroup
    private val adapter = PreferencesAdapter().apply {
        setRootScreen(section.child)
        setSelectionAnimator(AnimatorInflater.loadStateListAnimator(context, R.animator.selection_scale_down))
        setListener(this@SettingsScreen)
    }
    private val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view).apply {
        layoutManager = LinearLayoutManager(context)
        adapter = this@SettingsScreen.adapter
        // Once laid out, push the list below the toolbar background and clip it at the toolbar's middle.
        if (LayoutUtils.isLaidOut(this) && !isLayoutRequested) {
            getToolbarBackground()?.let { toolbar ->
                val height = toolbar.height
                // With a toolbar height of 121, the clip starts at 60 (60.5 truncated) and the top
                // padding grows by 121, so rows begin under the toolbar while its upper half stays
                // clipped.
                clipBounds = Rect(0, (height / 2f).toInt(), width, Integer.MAX_VALUE)
                setPadding(paddingLeft, paddingTop + height, paddingRight, paddingBottom)
                scrollToPosition(0)
            }
        } else {
            addOnLayoutChangeListener(LayoutChangeListener(this@apply, this@SettingsScreen))
        }
    }

    init {
        rootView.findViewById<View>(R.id.niagara_logo)?.let {
            ViewVisibility.setInvisibleOrVisible(it, !hideLogo)
        }
        rootView.findViewById<TextView>(R.id.header_text_view).apply {
            text = adapter.currentScreen.let {
                when (val resId = it.titleRes) {
                    -1 -> it.title.ifEmpty { throw IllegalStateException() }
                    else -> this.context.getString(resId)
                }
            }
        }
        rootView.findViewById<MotionLayoutRubberBandChild>(R.id.motion_layout).run {
            // Only the top padding follows the system window inset; the other sides keep their
            // layout padding.
            setInsetsListener { v, insets, _, _ ->
                v.updatePadding(top = insets.systemWindowInsetTop)
            }
            setRubberBandLayout(rootView.findViewById(R.id.rubber_band_layout))
        }
    }

    /** Navigates back to the parent section, if there is one. */
    open fun performSectionAction(): Boolean = section.parent?.let {
        settingsProvider.getNavigation().navigateTo(it)
        true
    } ?: false

    open fun animateOut() {
        // Cleared before the fade so taps during the 175 ms exit do not start another navigation.
        adapter.setListener(null)
        rootView.animate()
            .scaleX(0.934_579_4f)
            .scaleY(0.934_579_4f)
            .alpha(0f)
            .setDuration(175L)
            .setInterpolator(ViewAnimations.linearOutSlowInInterpolator)
            .setStartDelay(0L)
            .withEndAction {
                // Runs only when the animation ends; the list is detached from the preference data
                // before the page leaves the container.
                recyclerView.adapter = null
                parentView.removeView(rootView)
            }
    }

    open fun refreshSection() {
        section.holder.refresh()
    }

    protected open fun getToolbarBackground(): View? {
        return rootView.findViewById(R.id.toolbar_background)
    }

    fun animateIn() {
        rootView.run {
            alpha = 0f
            // Starts from the same scale animateOut ends at, and the 175 ms delay equals the exit
            // duration, so a new page grows in as the old one finishes shrinking.
            scaleX = 0.934_579_4f
            scaleY = 0.934_579_4f
            animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setStartDelay(175L)
                .setDuration(175L)
                .setInterpolator(ViewAnimations.fastOutSlowInInterpolator)
                .withLayer()
        }
    }

    override fun onItemClick(item: PreferenceScreen): Boolean {
        // The child holder is looked up by the clicked screen's key; a missing child is reported
        // and the click goes nowhere.
        val holder = section.holder.findChild(item.key)
        if (holder == null) {
            ErrorReporter.recordException(IllegalStateException(
                "Children ${item.key} not found in parent " +
                        section.child.key,
            ))
            return false
        }
        // The current section becomes the parent of the new move, which lets the next page step
        // back here. Both paths return false.
        settingsProvider.getNavigation().navigateTo(PendingMove(holder, item, section))
        return false
    }

    /**
     * Pairs a preference holder with its screen and the move it was opened from; the parent is
     * null at the root.
     */
    class PendingMove(val holder: BasePreference, val child: PreferenceScreen, val parent: PendingMove? = null)

    companion object
}

/**
 * Runs once after the list's first layout: clips the list from the middle of the toolbar background and starts its
 * content below the toolbar.
 */
class LayoutChangeListener(private val recyclerView: RecyclerView, private val screen: SettingsScreen) : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Removed first so the padding is added only once; otherwise every later layout would push
        // the list down by another toolbar height.
        view.removeOnLayoutChangeListener(this)
        val toolbar = findToolbarBackground() ?: return
        val height = toolbar.height
        recyclerView.clipBounds = Rect(0, (height / 2f).toInt(), recyclerView.width, Integer.MAX_VALUE)
        recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop + height, recyclerView.paddingRight, recyclerView.paddingBottom)
        recyclerView.scrollToPosition(0)
    }

    // The toolbar background of the screen the list is in
    private fun findToolbarBackground(): View? {
        // Searches each ancestor's subtree, nearest first, so the closest enclosing toolbar
        // background wins; returns null once the chain leaves the view hierarchy without a match.
        var parent = recyclerView.parent
        while (parent is View) {
            parent.findViewById<View>(R.id.toolbar_background)?.let { return it }
            parent = parent.parent
        }
        return null
    }
}

/** Shows or hides a view, keeping its space when hidden. */
object ViewVisibility {
    fun setInvisibleOrVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
