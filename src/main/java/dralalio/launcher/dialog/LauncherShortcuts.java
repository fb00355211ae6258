package dralalio.launcher.dialog;

// Maps each indicator type's ordinal to its case number in switch statements.
public final class LauncherShortcuts {
    public static final int[] $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType = new int[DialogItem.IndicatorType.values().length];

    static {
        $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType[DialogItem.IndicatorType.CHECKBOX.ordinal()] = 1;
        $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType[DialogItem.IndicatorType.RADIO_BUTTON.ordinal()] = 2;
        $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType[DialogItem.IndicatorType.SWITCH.ordinal()] = 3;
        $SwitchMap$dralalio$launcher$dialog$DialogItem$IndicatorType[DialogItem.IndicatorType.NO_INDICATOR.ordinal()] = 4;
    }
}
