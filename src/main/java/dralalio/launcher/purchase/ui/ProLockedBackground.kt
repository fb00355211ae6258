/*
 * Builds the locked-Pro purchase screen as a list of an optional promotion countdown, benefit
 * sections, upcoming sections, and two link buttons, all shown by a ProLockedAdapter. Once the
 * RecyclerView has a layout, its top edge is clipped and padded around the toolbar, and its base
 * bottom padding is kept so that onResize can add to it. The content starts fully transparent,
 * fades in after the parent's start animation, and fades out before the parent's destroy step.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.launcher.LayoutUtils
import app.launcher.awaitAnimatorEnd
import app.launcher.setInsetsListener
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.ProLockedAdapter
import dralalio.launcher.ui.MotionLayoutRubberBandChild
import dralalio.launcher.ui.RubberBandLayout
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.ViewAnimations

class ProLockedBackground(c: BillingSession) :
    PurchaseBackground(c, R.layout.purchase_activity_locked)
{
    /**
     * Base bottom padding of the list, taken from its padding at first layout; onResize adds it to
     * the height it receives.
     */
    private var bottomInset = 0
    private val appComponent: AppComponent = c.uiConnection.appComponent
    val context: Context = appComponent.context
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.recycler_view)

    init
    {
        // Starts invisible so that the fade-in in startAnimation has something to reveal.
        contentView.alpha = 0.0f

        // Items are numbered in list order; the countdown only takes an id when a promotion exists.
        var itemId = 0
        val adapter = ProLockedAdapter(c.uiConnection.appComponent, c.uiConnection).also {
            it.submitItems(listOfNotNull(
                owner.promotion?.let {
                    ProLockedAdapter.CountdownItem(
                        itemId++,
                        summary = it.summary,
                        icon = it.loadIcon(),
                        endTime = it.product.endTime,
                    )
                },
                ProLockedAdapter.SectionItem(
                    itemId++,
                    header = context.getString(
                        R.string.purchase_pro_benefit_calendar_and_weather
                    ),
                    kind = ProLockedAdapter.PromotionKind.BENEFIT,
                ),
                ProLockedAdapter.SectionItem(
                    itemId++,
                    header = context.getString(
                        R.string.purchase_pro_benefit_advanced_customization
                    ),
                    kind = ProLockedAdapter.PromotionKind.BENEFIT,
                ),
                ProLockedAdapter.SectionItem(
                    itemId++,
                    header = context.getString(R.string.purchase_pro_benefit_new_pro_features),
                    kind = ProLockedAdapter.PromotionKind.BENEFIT,
                ),
                ProLockedAdapter.SectionItem(
                    itemId++,
                    header = context.getString(R.string.purchase_pro_benefit_support_development),
                    kind = ProLockedAdapter.PromotionKind.BENEFIT,
                ),
                ProLockedAdapter.TextItem(itemId++, context.getString(R.string.purchase_pro_upcoming_title)),
                ProLockedAdapter.SectionItem(
                    itemId++,
                    header = context.getString(R.string.purchase_pro_upcoming_less_distractions),
                    kind = ProLockedAdapter.PromotionKind.WIP,
                ),
                ProLockedAdapter.SectionItem(
                    itemId++,
                    header = context.getString(R.string.purchase_pro_upcoming_widgets),
                    kind = ProLockedAdapter.PromotionKind.WIP,
                ),
                ProLockedAdapter.SectionItem(
                    itemId++,
                    header = context.getString(R.string.purchase_pro_upcoming_categories),
                    kind = ProLockedAdapter.PromotionKind.WIP,
                ),
                ProLockedAdapter.TextItem(itemId++, context.getString(R.string.button_learn_more)),
                ProLockedAdapter.ButtonItem(
                    itemId++,
                    text = context.getString(R.string.purchase_pro_button_all_features),
                    onClickFunction = {
                        LinkOpener.instance.openCustomTab(
                            context,
                            "https://help.sample-app.example/article/40-features",
                        )
                    }
                ),
                ProLockedAdapter.ButtonItem(
                    itemId++,
                    text = context.getString(R.string.purchase_pro_button_announcement),
                    onClickFunction = {
                        LinkOpener.instance.openCustomTab(
                            context,
                            "https://blog.sample-app.example/announcement",
                        )
                    }
                ),
            ))
        }
        recyclerView.adapter = adapter

        // Toolbar height and list width are only meaningful after layout, so the clipping and
        // padding are applied at once only if a layout is done and none is pending.
        if (LayoutUtils.isLaidOut(recyclerView) && !recyclerView.isLayoutRequested) {
            // Saves the current bottom padding before onResize starts replacing it.
            setBottomInset(recyclerView.paddingBottom)
            // Clip the list below the middle of the toolbar and start its content under the toolbar.
            val toolbarHeight = contentView.findViewById<View>(R.id.toolbar_background).height
            // Hides rows that scroll above half the toolbar's height, for example from y = 56 on a
            // 112 px toolbar. Int.MAX_VALUE as the bottom means nothing is clipped below.
            recyclerView.clipBounds = Rect(
                0,
                (toolbarHeight / 2.0f).toInt(),
                recyclerView.width,
                Int.MAX_VALUE,
            )
            // Adds the toolbar height to the existing top padding, so the first row starts under
            // the toolbar instead of behind it.
            recyclerView.setPadding(
                recyclerView.paddingLeft,
                recyclerView.paddingTop + toolbarHeight,
                recyclerView.paddingRight,
                recyclerView.paddingBottom,
            )
            // Returns to the first item so it is shown below the new top padding.
            recyclerView.scrollToPosition(0)
        } else {
            // Otherwise hands the list and this background to ClipPaddingLayoutListener to handle
            // after layout.
            recyclerView.addOnLayoutChangeListener(ClipPaddingLayoutListener(recyclerView, this))
        }

        val motionLayout =
            contentView.findViewById<MotionLayoutRubberBandChild>(R.id.motion_layout)
        motionLayout.setInsetsListener(InsetsPaddingCallback)
        // Connects the motion layout to the rubber band layout found in the same content view.
        motionLayout.setRubberBandLayout(
            contentView.findViewById<RubberBandLayout>(R.id.rubber_band_layout)
        )
    }

    /**
     * Replaces only the bottom padding with height plus bottomInset; for example, height 200 and
     * bottomInset 48 give 248. The other three sides are kept.
     */
    override fun onResize(height: Int) {
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            height + bottomInset,
        )
    }

    /**
     * Runs the parent's animation first, then suspends until the content fade-in ends.
     */
    override suspend fun startAnimation() {
        super.startAnimation()
        ViewAnimations.fadeIn(contentView).awaitAnimatorEnd()
    }

    fun setBottomInset(inset: Int) {
        bottomInset = inset
    }

    /**
     * Fades the content out and waits for that to finish before the parent's destroy logic runs.
     */
    override suspend fun destroyAndWaitForAnimation() {
        ViewAnimations.fadeOut(contentView).awaitAnimatorEnd()
        super.destroyAndWaitForAnimation()
    }
}
