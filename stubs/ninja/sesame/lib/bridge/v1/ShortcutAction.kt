// Stands in for the Sesame launcher bridge (ninja.sesame.lib.bridge.v1), which is not served here.
// One thing a Sesame shortcut can do ("open", "call", "sms", "email" ...): the intent that does it.
package ninja.sesame.lib.bridge.v1

import android.content.Intent

class ShortcutAction(
    val category: String,
    val label: String?,
    val intent: Intent,
)
