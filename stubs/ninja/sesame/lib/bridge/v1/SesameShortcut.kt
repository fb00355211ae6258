// Stands in for the Sesame launcher bridge (ninja.sesame.lib.bridge.v1), which is not served here.
// A shortcut that the Sesame app offers: an app, contact, deep link or search, with its actions.
package ninja.sesame.lib.bridge.v1

import android.net.Uri

class SesameShortcut(
    val id: String?,
    val type: String,
    val packageName: String?,
    val componentName: String?,
    val plainLabel: String,
    val iconUri: Uri?,
    val actions: List<ShortcutAction>,
)
