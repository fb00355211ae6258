/*
 * Throws EntityException when a string contains a newline, and otherwise returns the same string
 * unchanged.
 */
package dralalio.launcher.shortcut

import dralalio.launcher.util.EntityException

/**
 * Rejects strings that contain a newline.
 */
internal object IntentStringValidator : (String) -> CharSequence {
    override fun invoke(value: String): CharSequence {
        if (value.contains("\n")) throw EntityException("intent contains separator")
        return value
    }
}
