package dralalio.launcher.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import dralalio.launcher.core.AppComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.BaseModule
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.SheetTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Base of the launcher's activities: hosts the dialogs of the [AppComponent.dialogManager],
 * reports itself and its results to the activity hub, and is a coroutine scope that lives
 * until the activity is destroyed.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope, DialogHost {

    /**
     * Main-dispatcher scope, cancelled in onDestroy together with every coroutine launched from
     * this activity.
     */
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Lazy, so the component is resolved on first use; onCreate uses it right after
     * super.onCreate.
     */
    override val appComponent: AppComponent by lazy { LauncherApplication.getComponent(applicationContext) }

    override val uiConnection: BaseActivity
        get() = this

    /** The view the dialogs are added to */
    abstract override val container: ViewGroup

    override val sheetTab: SheetTab
        get() = SheetTab.NONE

    override val inputMethodManager: InputMethodManager by lazy {
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    /**
     * Only attachPresenter and onDestroy change it, since the setter is private.
     */
    final override var presenter: BaseDialogPresenter<BaseModule>? = null
        private set

    override fun attachPresenter(presenter: BaseDialogPresenter<BaseModule>?) {
        this.presenter = presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appComponent.dialogManager.observeHost(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter is closed and dropped before the scope is cancelled, so the activity's
        // coroutines stop last.
        presenter?.onClose()
        presenter = null
        scope.cancel()
    }

    /** Closes the dialog being shown, if it may be closed; `true` when back was handled */
    open fun handleBack(): Boolean = presenter != null && appComponent.dialogManager.dismiss(true)

    /** `true` when the activity handled the back press itself */
    open fun onBackRequested(): Boolean = handleBack()

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default handling, which finishes the activity, runs only when no dialog took the
        // back press.
        if (!onBackRequested()) {
            super.onBackPressed()
        }
    }

    /** Closes this screen; the home screen only moves back to its start */
    open fun closeScreen() {
        finish()
    }

    /**
     * Goes through closeScreen, so a subclass's override of it applies here too.
     */
    fun closeWindow() = closeScreen()

    /** Recreates the activity without an animation */
    fun restart() {
        // finish comes before the restart, and zero transitions on both steps keep both the exit
        // and the entry from animating.
        finish()
        overridePendingTransition(0, 0)
        // The same intent starts the new instance, so its extras carry over.
        startActivity(intent)
        overridePendingTransition(0, 0)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs after super, so fragments get the result before the activity hub does.
        appComponent.appConfig.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs after super, so fragments get the grant results before the activity hub does.
        appComponent.appConfig.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
