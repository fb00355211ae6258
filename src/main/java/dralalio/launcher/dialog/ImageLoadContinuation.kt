package dralalio.launcher.dialog

import android.widget.ImageView
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Loads the item's icon, shows it while the scope is still active and fades the view in.
 */
internal class ImageLoadContinuation(
	private val item: ItemListAdapter.CheckableItem<*>,
	private val view: ImageView
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(scope: CoroutineScope) {
		val icon = item.icon
		// A null icon clears any previous drawable on the item.
		item.drawable = if (icon == null) null else icon()
		// The image is only set while the scope is active, but the fade-in runs either way.
		if (scope.isActive) view.setImageDrawable(item.drawable)
		ViewAnimations.fadeIn(view, 200)
	}
}
