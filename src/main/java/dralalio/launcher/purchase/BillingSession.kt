package dralalio.launcher.purchase

import dralalio.launcher.ui.BaseActivity

/**
 * One showing of the pro screen: the activity it runs in ([uiConnection]) and the screen's purchase state
 * ([resultChannel]) that its backgrounds and sheets read.
 */
class BillingSession(
    @get:JvmName("uiConnectionActivity")
    val uiConnection: BaseActivity,
    val resultChannel: PurchaseReceiver,
    private val onSheetHeightChanged: (Int) -> Unit
) {
    /**
     * The property's JVM name keeps its getter from clashing with this function. Both return the
     * same activity.
     */
    fun getUiConnection(): BaseActivity = uiConnection

    /** A sheet was laid out with this height: the background makes room for it. */
    fun onStateChanged(sheetHeight: Int) {
        // Forwards the height unchanged to the function given at construction.
        onSheetHeightChanged(sheetHeight)
    }
}
