package dralalio.launcher.text

/**
 * An entry of the font chooser: a built-in font type ([StandardFontOption])
 * or a font file installed before ([FontHistoryOption]).
 */
sealed class FontOption
