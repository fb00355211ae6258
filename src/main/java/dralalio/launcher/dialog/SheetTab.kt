package dralalio.launcher.dialog

/**
 * The screen a dialog belongs to. A [DialogManager] only shows a dialog in an activity of the
 * same tab; activities of [NONE] show no dialogs.
 */
enum class SheetTab {
    /**
     * An activity of this tab shows no dialog at all.
     */
    NONE,
    HOME,
    SETTINGS
}
