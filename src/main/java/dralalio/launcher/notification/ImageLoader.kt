package dralalio.launcher.notification

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import java.io.IOException

/** Loads the image a messaging notification points at through a content [Uri]. */
internal object ImageLoader {
    /**
     * Null when the resolver gives no stream or the stream holds no image; use closes the stream
     * either way.
     */
    @Throws(IOException::class)
    fun load(uri: Uri, context: Context): Drawable? =
        context.contentResolver.openInputStream(uri)?.use { Drawable.createFromStream(it, uri.toString()) }
}
