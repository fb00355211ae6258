/*
 * Builds an androidx Person for the device user from a messaging notification's extras on each
 * invoke call. When SdkVersionFlags.isAtLeastPie holds it converts the parcelled platform Person,
 * and otherwise it builds one named by the self display name. Either path returns null when its
 * extra is missing.
 */
package dralalio.launcher.notification

import android.os.Bundle
import androidx.core.app.Person
import dralalio.launcher.util.SdkVersionFlags
import kotlin.jvm.internal.Lambda as LambdaBase
import app.launcher.ValueProvider

/**
 * Reads the user's own person from the extras of a messaging notification.
 */
internal class SelfSenderFactory(private val bundle: Bundle) : LambdaBase<Person?>(0), ValueProvider<Person?> {

    override fun invoke(): Person? {
            return if (SdkVersionFlags.isAtLeastPie) {
                val person = bundle.getParcelable<android.app.Person>("android.messagingUser") ?: return null

                Person.fromAndroidPerson(person)
            } else {
                // Only the name is set on this path, so the built Person has nothing else filled
                // in.
                val name = bundle.getCharSequence("android.selfDisplayName") ?: return null

                val builder = Person.Builder()
                builder.setName(name)

                builder.build()
            }
        }
}
