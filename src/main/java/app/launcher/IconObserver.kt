/*
 * On each FabState change, sets the button's image to the state's icon inside
 * controller.updateButton, then reapplies the view model's current fab style.
 */
package app.launcher

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton

internal class IconObserver<T>(
        private val controller: FabController,
        private val button: FloatingActionButton,
        private val lifecycleOwner: AppCompatActivity) : Observer<FabState?> {

    override fun onChanged(value: FabState?) {
        // A null state gives a null icon, so the button's image is cleared.
        val icon = value?.icon
        controller.updateButton(button, lifecycleOwner) {
            button.setImageDrawable(icon?.loadDrawable())
            // Re-apply the current style once the new icon is set
            val style = controller.activityViewModel.fabStyle.value
            // With no style set yet, the button keeps its existing styling.
            if (style != null) {
                controller.applyStyle(button, style)
            }
        }
    }
}
