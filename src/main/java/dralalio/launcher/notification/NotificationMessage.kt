/*
 * Represents one message of a messaging notification and rebuilds it from the Bundles stored under
 * the notification's message extras. fromParcelables walks the array in order and keeps only the
 * entries that fromBundle can parse, and fromBundle reads the sender in a form that depends on the
 * platform version. Optional attached data is stored through setData, where hasImage checks its
 * MIME type and loadImage turns the URI into a Drawable.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.Person
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.launcher.FeatureFlags
import dralalio.launcher.util.SdkVersionFlags
import java.io.IOException

/**
 * Simple data holder class to store the information contained within a single
 * message inside a messaging notification.
 */
class NotificationMessage(
    val text: CharSequence?,
    private val timestamp: Long,
    val sender: androidx.core.app.Person?,
) {
    /** MIME type associated with the data in [imageUri]. */
    private var dataMimeType: String? = null
    /**
     * Set only through setData, and together with dataMimeType it decides hasImage.
     */
    private var imageUri: Uri? = null
    /**
     * Prefers the sender's key over the name: a sender with key "k1" and name "Ana" yields "k1",
     * and one without a key yields "Ana".
     */
    val senderName: CharSequence?
        get() {
            val sender = sender ?: return null

            return if (sender.getKey() == null)
                sender.getName()
            else
                sender.getKey()
        }

    fun hasImage(): Boolean {
        // Needs both a URI and a MIME type starting with "image/": "image/png" passes, while
        // "video/mp4" or a null type fails.
        return imageUri != null && dataMimeType?.startsWith("image/") == true
    }

    /**
     * Returns this so the call can be chained right after construction.
     */
    fun setData(dataMimeType: String?, uri: Uri?): NotificationMessage {
        this.dataMimeType = dataMimeType
        imageUri = uri
        return this
    }

    /**
     * Loads through the application context; an IOException or SecurityException is printed and
     * leads to a null result, as does a missing URI.
     */
    fun loadImage(context: Context): Drawable? {
        val uri = imageUri
        var result: Drawable? = null
        if (uri != null) {
            try {
                result = ImageLoader.load(
                    uri,
                    context.applicationContext
                )
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
        return result
    }

    override fun toString(): String {
        return "AAL53xy6dtcgdkQFfw(OQLy2A=" + text +
                ", OQ7nyQ6pcvk/=" + timestamp +
                ", PgLkyBiv=" + sender +
                ')'
    }

    companion object {
        /**
         * Entries that are not Bundles, and Bundles that fromBundle rejects, are skipped without
         * an error, so the result may be shorter than the input or empty.
         */
        fun fromParcelables(parcelables: Array<out Parcelable?>): List<NotificationMessage> {
            val result: MutableList<NotificationMessage> = ArrayList(parcelables.size)
            for (p in parcelables) {
                if (p is Bundle) {
                    val message = fromBundle(p)
                    if (message != null) {
                        result.add(message)
                    }
                }
            }
            return result
        }

        private fun fromBundle(bundle: Bundle): NotificationMessage? {
            return try {
                // Both "text" and "time" must be present, or the bundle yields null.
                if (bundle.containsKey("text") && bundle.containsKey("time")) {
                    val sender: androidx.core.app.Person? =
                        if (SdkVersionFlags.isAtLeastPie) {
                            val p = bundle.getParcelable<Person>("sender_person")
                            if (p != null) androidx.core.app.Person.fromAndroidPerson(
                                p
                            ) else null
                        } else {
                            val senderChar = bundle.getCharSequence("sender")
                            senderChar?.let {
                                val builder =
                                    androidx.core.app.Person.Builder()
                                builder.setName(it)
                                builder.build()
                            }
                        }
                    val message = NotificationMessage(
                        bundle.getCharSequence("text"),
                        bundle.getLong("time"),
                        sender
                    )
                    // Attached data is only recorded when the image feature flag is on and both
                    // "type" and "uri" are present.
                    if (FeatureFlags.isNotificationImagesEnabled() && bundle.containsKey(
                            "type"
                        ) && bundle.containsKey("uri")
                    ) {
                        message.setData(bundle.getString("type"), bundle.getParcelable("uri"))
                    }
                    return message
                }
                null
            } catch (e: ClassCastException) {
                null
            }
        }
    }
}
