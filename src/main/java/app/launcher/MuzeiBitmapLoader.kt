package app.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** Reads the artwork the Muzei live wallpaper shows, through Muzei's artwork provider */
object MuzeiBitmapLoader {

    /**
     * decodeStream gives null for data it cannot decode, and use closes the stream in every case.
     */
    private val ARTWORK_URI: Uri = Uri.parse("content://com.google.android.apps.muzei/artwork")

    /** The current artwork, or `null` when Muzei gives none */
    fun load(context: Context): Bitmap? =
        context.contentResolver.openInputStream(ARTWORK_URI)?.use { BitmapFactory.decodeStream(it) }
}
