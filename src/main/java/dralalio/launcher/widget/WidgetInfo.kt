package dralalio.launcher.widget

/**
 * Only id and normalizedLabel are mutable; the setter's JVM rename avoids clashing with the
 * property's generated setter.
 */
class WidgetInfo(
    var id: Int,
    val packageName: String,
    val className: String,
    val user: Long,
    val timeStamp: Long,
    val widgetId: Int,
    val label: String,
    var normalizedLabel: String,
    val width: Int,
    val height: Int,
    val alignment: Int,
    val flags: Int
) {
    /** Sets the normalized label the search matches the widget by. */
    @JvmName("applyNormalizedLabel")
    fun setNormalizedLabel(value: String) {
        normalizedLabel = value
    }
}
