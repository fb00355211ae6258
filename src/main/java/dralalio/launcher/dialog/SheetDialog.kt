package dralalio.launcher.dialog

import androidx.annotation.StringRes
import kotlinx.coroutines.CoroutineScope

/**
 * The bottom sheet of an [ItemDialogConfig]: its header and its list.
 *
 * @param contentText the header text when the model has none
 */
abstract class SheetDialog<M : ItemDialogConfig<*>>(
    host: DialogHost,
    model: M,
    @StringRes contentText: Int,
    title: CharSequence
) : RecyclerBottomSheet<M>(
    host,
    model,
    title.ifEmpty { host.uiConnection.getText(contentText) },
    false
) {
    // The model under its own type M, so subclasses can read it without a cast.
    val config: M get() = model

    /** The scope the tiles load their icons in */
    val itemStyle: CoroutineScope get() = coroutineScope
}
