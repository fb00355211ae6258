package app.launcher

import dralalio.launcher.core.AppComponent

/**
 * The sticky event posted when the first start dialog is done; running it finishes the boot of
 * [owner] (the first start's model).
 */
class OnboardingCompleteAction(val component: AppComponent, val owner: DialogOwner) : () -> Unit {

    override fun invoke() {
        // Everything the first start needs after the dialog is left to the owner's finishBoot.
        owner.finishBoot()
    }
}
