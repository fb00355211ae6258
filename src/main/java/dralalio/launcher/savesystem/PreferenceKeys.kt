package dralalio.launcher.savesystem

/**
 * Names of SharedPreferences keys that are built in code.
 */
object PreferenceKeys {

    /**
     * BooleanPreference spells a key with this prefix literally. Changing the prefix means stored
     * values are no longer found.
     */
    private const val PREFIX = "dralalio.launcher.key."

    /** Whether section headers bundle characters (e.g. accented letters under their base letter). */
    fun bundleCharactersKey(): String = PREFIX + "BUNDLE_CHARACTERS"
}
