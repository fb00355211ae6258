/*
 * A view that draws nothing and turns a tap into a click. It records where the finger went down,
 * stops tracking once the finger moves past the system touch slop on either axis, and calls
 * performClick on release only if tracking is still on.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

class DialogDismissView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val touchSlop: Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    private var downX = 0f
    private var downY = 0f
    private var tracking = false

    init {
        setWillNotDraw(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent. ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                tracking = true
            }

            MotionEvent.ACTION_MOVE -> {
                if (tracking) {
                    val dx = abs(event.x - downX)
                    val dy = abs(event.y - downY)
                    // Each axis is checked on its own. With a slop of 8, a move of 5 across and 9
                    // down ends tracking because 9 > 8.
                    if (dx > touchSlop || dy > touchSlop) {
                        tracking = false
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                if (tracking) {
                    performClick()
                }
            }
        }
        // Returning true for ACTION_DOWN is what makes the later MOVE and UP events come here.
        // Returning true for every event also keeps touches from views underneath.
        return true // consume touch
    }
}
