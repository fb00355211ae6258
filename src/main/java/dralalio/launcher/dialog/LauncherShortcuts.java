/*
 * Holds a table from SelectionDialog.SelectionType ordinals to case numbers 1 to 4, filled once
 * when the class is initialized.
 */
package dralalio.launcher.dialog;

// Maps each indicator type's ordinal to its case number in switch statements.
public final class LauncherShortcuts {
    /**
     * Sized to the enum's constant count, so any constant not assigned below reads as 0.
     */
    public static final int[] $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType = new int[SelectionDialog.SelectionType.values().length];

    static {
        $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType[SelectionDialog.SelectionType.CHECKBOX.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType[SelectionDialog.SelectionType.RADIO_BUTTON.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType[SelectionDialog.SelectionType.SWITCH.ordinal()] = 3;
        $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType[SelectionDialog.SelectionType.NO_INDICATOR.ordinal()] = 4;
    }
}
