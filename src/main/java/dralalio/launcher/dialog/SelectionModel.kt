package dralalio.launcher.dialog

import app.launcher.AlphabetOnboardingDialog

/**
 * The model of the onboarding sheet that points at a part of the home screen (the alphabet scrollbar, the
 * settings): [action] is what the onboarding step shows, [topOffset] moves the sheet's content down by that much.
 */
class SelectionModel(val action: Any) : BaseModule() {

    /**
     * Stays 0, so the content is not moved, unless a caller sets it.
     */
    var topOffset: Int = 0

    /**
     * The onboarding presenter receives this model.
     */
    override fun createModel(host: DialogHost): BaseDialogPresenter<out BaseModule> = AlphabetOnboardingDialog(host, this)
}
