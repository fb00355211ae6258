/*
 * Sets up a single-choice dialog for picking an icon shape. It adds a title, a notice when an icon
 * pack is set, one row per shape with a lazily built preview, a reshape toggle and a collapse
 * listener. The current shape and reshape flag are read once while building and handed to
 * IconShapeSaver. The saver compares them with the final selection and writes preferences and
 * reapplies the shape only when one of them changed.
 */
package dralalio.launcher.icon

import dralalio.launcher.R
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.SwitchCaseException
import common.ContextResources
import common.DrawableTinting

internal class IconShapeDialogBuilder(
    private val iconManager: IconManager,
    private val locator: ServiceLocator
) : (SelectionDialog<Int>.Builder) -> Unit {
  override fun invoke(builder: SelectionDialog<Int>.Builder) {
    val iconFactory = locator.iconManager

    builder.setTitle(R.string.icon_shape)

    if (iconManager.iconPack != null) {
      builder.addHeader(R.string.icon_shape_notice)
    }

    // Shapes are listed in this order, so shape 1, which has no preview, comes last.
    listOf(2, 3, 4, 1)
        .forEach { shape ->
          // Shape 1 has no preview icon.
          val iconRes = when (shape) {
            1 -> null
            2 -> R.drawable.ic_circle_24dp
            3 -> R.drawable.ic_squircle_24dp
            4 -> R.drawable.ic_rounded_rectangle_24dp
            else -> throw SwitchCaseException(iconManager.getIconShape())
          }

          // Passing 0 as tertiary text leaves every shape except 3 without the default label.
          builder.singleSelection(
              item = shape,
              text = iconManager.iconShapeLabel(shape),
              tertiaryText = if (shape == 3) R.string.option_default else 0,
              lateBinder = {
                iconRes?.let {
                  val drawable = ContextResources.getDrawable(iconManager.context, it)
                  DrawableTinting.setTint(drawable,
                      ContextResources.getColor(iconManager.context, R.color.on_background_light))
                  iconFactory.createIcon(drawable, locator.iconManager.adaptiveIconBackFactory)
                }
              })
        }

    val shape = iconManager.getIconShape()
    builder.updateSelection(shape)  // Placed after the late binder set.

    val reshapeNonAdaptive = iconManager.reshapeNonAdaptive()
    // Int.MIN_VALUE is the id of the reshape toggle.
    builder.addToggle(
        id = Int.MIN_VALUE,
        title = R.string.icon_shape_reshape_toggle_title,
        summary = R.string.icon_shape_reshape_toggle_summary,
        checked = reshapeNonAdaptive)

    // The shape and reshapeNonAdaptive values are captured here, so the saver compares against the
    // values shown when the dialog opened.
    builder.setCollapsible(listener = IconShapeSaver(shape, reshapeNonAdaptive))
  }

  private inner class IconShapeSaver(
      private val shape: Int,
      private val reshape: Boolean
  ) : (Collection<Int>) -> Unit {
    override fun invoke(idList: Collection<Int>) {
      // The reshape toggle counts as checked when its id is in the selected list.
      val newReshape = Int.MIN_VALUE in idList

      // The toggle id is skipped here; if no shape id is in the list, first throws
      // NoSuchElementException.
      val newShape = idList.first { it != Int.MIN_VALUE }

      // Nothing is changed?
      if (shape == newShape && reshape == newReshape) return

      locator.preferences.run {
        edit().putInt("dralalio.launcher.key.ICON_SHAPE", newShape).apply()
        edit().putBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", newReshape).apply()
      }

      iconManager.applyAdaptiveShape(locator, force = true)
    }
  }
}
