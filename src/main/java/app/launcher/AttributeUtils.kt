package app.launcher

import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import java.util.Locale

/**
 * Dimensions, densities and theme attributes read from a context, and the app's forced locale.
 */
object AttributeUtils {
    fun getDimension(context: Context, @DimenRes id: Int): Float = context.resources.getDimension(id)

    fun getDimensionPixelSize(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)

    fun density(context: Context): Float = context.resources.displayMetrics.density

    fun getBoolean(context: Context, @AttrRes attr: Int): Boolean = context.resolveBooleanAttribute(attr)

    /** Runs [block] with the values the context's theme gives [attrs], in their order. */
    fun withStyledAttributes(context: Context, attrs: IntArray, block: (TypedArray) -> Unit) {
        val values = context.obtainStyledAttributes(attrs)
        // Recycled in finally, so the TypedArray is released even if block throws; block must not
        // keep it.
        try {
            block(values)
        } finally {
            values.recycle()
        }
    }

    /** Makes [resources] use [locale] (the FORCED_LOCALE setting) instead of the system's. */
    @Suppress("DEPRECATION")
    fun setLocale(resources: Resources, locale: Locale) {
        // Also changes the process-wide default locale, which affects formatting everywhere in the
        // app, not just these resources.
        Locale.setDefault(locale)
        val configuration = resources.configuration
        configuration.setLocale(locale)
        // Changes the configuration of this Resources object in place.
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
