/*
 * Drives the home screen's search bar from the ToolbarConfig values observed on themeColors. Each
 * config sets the edit text's content and enabled state, and raises the keyboard when the config
 * is editable. The bar is shown only while a config is present and the list has not scrolled under
 * the config's header position. A change to either condition slides the bar in or out. Scroll
 * tracking is registered only while a header position exists. Typed text goes to the current
 * search screen, and the IME search action runs slash commands or opens the search screen.
 */
package dralalio.launcher.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.icon.CustomIconSearch
import dralalio.launcher.settings.SecretCommandHandler
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtil
import common.AnimationAwait
import app.launcher.ArtworkListener
import app.launcher.PageType
import app.launcher.SearchScreen
import app.launcher.ToolbarConfig

/**
 * Consolidates search bar logic: binding state, visibility animation,
 * text watcher, dismiss on empty, applying colors, height update,
 * and scroll observer for hiding/showing the search bar.
 */
class HomeSearchController(
    private val activity: HomeActivity,
    private val launcherCore: AppComponent,
    private val recyclerView: RecyclerView
) : RecyclerView.OnScrollListener() {

    /**
     * View that slides in and out; its height comes from the favorites layout's action bar height.
     */
    val searchContainer: View =
        activity.findRootView().findViewById(R.id.toolbar_box)
    private val searchEditText: AppCompatEditText =
        activity.findRootView().findViewById(R.id.toolbar_text)
    /**
     * The command handler is built only on first use, when a slash command is submitted.
     */
    private val settings = LauncherUtil.unsafeLazy { SecretCommandHandler(activity, launcherCore) }

    /**
     * Header position from the latest config. Null turns off scroll tracking and keeps
     * scrolledPastTop false.
     */
    private var scrollThreshold: Int? = null
    private var scrolledPastTop = false
    /**
     * True while the last observed config was non-null.
     */
    private var hasSelection = false

    init {
        val fontSet = launcherCore.editor.fontSet
        searchEditText.typeface = fontSet.pickTypeface(true, false)

        // bindState runs on every emission, so text, focus, visibility and scroll tracking all
        // follow the latest config.
        launcherCore.lifecycleHelper.themeColors.observe(activity, Observer(::bindState))
        // Leaving an empty field ends search focus; a field that still holds text keeps the search
        // state.
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus && searchEditText.text.isNullOrEmpty()) {
                activity.clearSearchFocus()
            }
        }

        // The action does nothing unless the current page is SEARCH.
        AnimationAwait.onImeAction(searchEditText, EditorInfo.IME_ACTION_SEARCH, {
            val text = searchEditText.text?.toString().orEmpty()
            if (launcherCore.modelManager.currentPageType == PageType.SEARCH) {
                // Text starting with '/' is tried as a command first
                if (text.isNotEmpty() && text[0] == '/') {
                    // For "/foo", handleCommand receives "foo". If it returns false, the search
                    // screen opens as for plain text.
                    if (!settings.value.handleCommand(text.substring(1))) {
                        launcherCore.modelManager.showSearchScreen(activity.gridController)
                    }
                } else {
                    launcherCore.modelManager.showSearchScreen(activity.gridController)
                }
            }
        })
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Edits that arrive after the activity is destroyed are dropped.
                if (activity.isDestroyed) return
                val query = s.toString()
                val screen = launcherCore.modelManager.currentScreen
                // Only the two search page types take the query. The casts rely on each pageType
                // matching its screen class.
                when (screen.pageType) {
                    PageType.SEARCH -> (screen as SearchScreen).query = query
                    PageType.SEARCH_CUSTOM_ICONS -> (screen as CustomIconSearch).setSearchQuery(query)
                    else -> {}
                }
            }
        })
    }

    private fun bindState(it: ToolbarConfig?) {
        // QUERY
        searchEditText.apply {
            if (it != null) {
                if (it.editable) {
                    // An editable field is rewritten only when the text differs, so re-emitting
                    // the same text does not reset the cursor while typing.
                    if (text?.toString() != it.text) {
                        setText(it.text)
                    }
                } else {
                    setText(it.text)
                }
            }
        }

        // A null config or a non-editable one disables the field.
        val isActive = it?.editable == true
        searchEditText.isEnabled = isActive

        val hadSelection = hasSelection
        hasSelection = it != null
        // Visibility is recomputed only when a config appears or disappears, not on every
        // emission.
        if (hasSelection != hadSelection) {
            updateSearchVisibility()
        }

        // Focus and the keyboard are requested only once per editable state, while the field is
        // not yet focused.
        if (isActive && !searchEditText.hasFocus()) {
            searchEditText.requestFocus()
            activity.inputMethodManager.showSoftInput(
                searchEditText,
                InputMethodManager.SHOW_IMPLICIT
            )
        }

        scrollThreshold = it?.headerPosition
        // Either branch re-evaluates the scroll flag, so a null threshold resets it to false and
        // lets the bar show again.
        if (scrollThreshold != null) {
            recyclerView.addOnScrollListener(this)
            updateScrolledPastTop()
        } else {
            recyclerView.clearOnScrollListeners()
            updateScrolledPastTop()
        }
    }

    /**
     * With threshold 3, a first fully visible item of 1 gives 1 < 3, so the flag is true and the
     * bar hides. At 3 or beyond, the bar shows. NO_POSITION (-1) also counts as past.
     */
    private fun updateScrolledPastTop() {
        val threshold = scrollThreshold
        val pastThreshold = if (threshold != null) {
            (recyclerView.layoutManager as LinearLayoutManager)
                .findFirstCompletelyVisibleItemPosition() < threshold
        } else false
        if (pastThreshold != scrolledPastTop) {
            scrolledPastTop = pastThreshold
            updateSearchVisibility()
        }
    }

    private fun updateSearchVisibility() {
        // Open popups are dismissed before any show or hide animation.
        activity.dismissPopups()

        if (shouldShowSearch()) {
            // The bar slides down from above by its bottom coordinate over 300 ms. It is made
            // visible at once, so the animation plays on a visible view.
            val anim = TranslateAnimation(
                0f, 0f,
                -searchContainer.bottom.toFloat(), 0f
            )
            anim.duration = 300
            anim.interpolator = ViewAnimations.fastOutSlowInInterpolator
            searchContainer.startAnimation(anim)
            searchContainer.visibility = View.VISIBLE
            searchEditText.visibility = View.VISIBLE
        } else if (searchContainer.visibility == View.VISIBLE) {
            val anim = TranslateAnimation(
                0f, 0f,
                0f, -searchContainer.bottom.toFloat()
            )
            anim.duration = 250
            anim.interpolator = ViewAnimations.linearOutSlowInInterpolator
            anim.setAnimationListener(object : AnimationListenerAdapter() {
                override fun onAnimationEnd(animation: Animation) {
                    if (!activity.isDestroyed) {
                        searchContainer.visibility = View.INVISIBLE
                    }
                }
            })
            searchContainer.startAnimation(anim)
        }
    }

    /**
     * Combines the two flags maintained by bindState and updateScrolledPastTop.
     */
    fun shouldShowSearch(): Boolean {
        return hasSelection && !scrolledPastTop
    }

    fun applyColors(colors: ArtworkListener) {
        // Tint, text and hint colors all come from the same ArtworkListener.
        ViewUtil.applyBackgroundTint(colors.backgroundColor, searchEditText)
        searchEditText.setTextColor(colors.textColor)
        searchEditText.setHintTextColor(colors.hintColor)
    }

    fun updateSearchContainerHeight() {
        val layout = launcherCore.favoritesLayout
        val params = searchContainer.layoutParams as ConstraintLayout.LayoutParams
        // The container's height is set to the favorites layout's actionBarHeight, and reassigning
        // layoutParams applies it.
        params.height = layout.actionBarHeight
        searchContainer.layoutParams = params
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Each scroll event re-checks the header position. The flag changes, and the bar animates,
        // only when the threshold is crossed.
        updateScrolledPastTop()
    }
}
