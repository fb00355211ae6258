package dralalio.launcher.dialog

/**
 * The model of a dialog a [DialogManager] shows: a [BaseModule] under the name the dialogs
 * outside this package extend.
 */
abstract class DialogModel : BaseModule()
