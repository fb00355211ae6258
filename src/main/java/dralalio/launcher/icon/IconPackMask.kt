package dralalio.launcher.icon

import android.content.Context
import android.graphics.drawable.Drawable

// Background, mask and overlay of the pack, put around icons the pack has none for.
fun IconPack.getIconMask(iconSize: Int): IconComposer = composer(iconSize)

/**
 * May be null, just as the result of compose may be.
 */
fun IconComposer.applyMask(context: Context, drawable: Drawable): Drawable? = compose(context, drawable)
