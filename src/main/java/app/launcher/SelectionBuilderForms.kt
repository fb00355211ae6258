package app.launcher

import androidx.annotation.StringRes
import dralalio.launcher.dialog.SelectionDialog

/** A choice of a single-selection dialog. */
fun <T : Any> SelectionDialog<T>.Builder.selection(item: T, @StringRes textRes: Int) = singleSelection(item, textRes)

/** Marks [item] as the current choice. */
fun <T : Any> SelectionDialog<T>.Builder.preselect(item: T) = updateSelection(item)

/** Gets the chosen items when the dialog is confirmed. */
fun <T : Any> SelectionDialog<T>.Builder.selected(read: (Collection<T>) -> Unit) = setSelectionCallback(read)
