package weather

import dralalio.launcher.dialog.SelectionDialog

/** Makes the dialog a single or multiple choice; [onSelection] gets the (first) chosen item. */
fun <T : Any> SelectionDialog<T>.Builder.configureSelection(singleSelection: Boolean, onSelection: (T) -> Unit) {
    setSingleSelection(singleSelection)
    // An empty selection calls nothing; with several chosen, only the first is passed.
    setSelectionCallback { chosen -> chosen.firstOrNull()?.let(onSelection) }
}
