package dralalio.launcher.shortcut

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

/**
 * Common view of a shortcut's data.
 */
interface ShortcutInfo3 {
    fun getIcon(density: Int): Drawable?

    fun getKey(): String

    val shortLabel: CharSequence?

    val longLabel: CharSequence?

    val disabledMessage: CharSequence?

    val category: Set<String>

    val iconResName: Int

    val intents: Array<Intent>

    val timestamp: Long

    val lastUsed: Long

    val component: ComponentName

    val id: String

    val isPinned: Boolean
    val isDynamic: Boolean
    val isEnabled: Boolean
    val isEphemeral: Boolean
    val isDeclaredInManifest: Boolean

    /** Long label if present, else short label, else an empty string. */
    fun getLabel(): String {
        return longLabel?.toString() ?: shortLabel?.toString() ?: ""
    }
}
