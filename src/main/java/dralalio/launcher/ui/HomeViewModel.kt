package dralalio.launcher.ui

import androidx.recyclerview.widget.RecyclerView

/** What the home list's holders ask of the home activity: a touch on a row's drag handle starts dragging it. */
class HomeViewModel(private val activity: HomeActivity) {

    fun onHolderTouched(holder: RecyclerView.ViewHolder) {
        // The holder is handed to gridController, which starts dragging it.
        activity.gridController.registerObserver(holder)
    }
}

/** The holders reach the model through an activity that may be gone: then nothing happens. */
fun HomeViewModel?.onHolderTouched(holder: RecyclerView.ViewHolder) {
    // A null model makes the call a no-op.
    this?.onHolderTouched(holder)
}
