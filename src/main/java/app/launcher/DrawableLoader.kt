package app.launcher

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/** Loads drawables of the app's resources, vector drawables too on every API level */
object DrawableLoader {

    /**
     * AppCompatResources inflates vector drawables on old API levels where the framework cannot.
     */
    fun getDrawable(context: Context, @DrawableRes resId: Int): Drawable? =
        AppCompatResources.getDrawable(context, resId)

    /**
     * Same as getDrawable.
     */
    fun load(context: Context, @DrawableRes resId: Int): Drawable? = getDrawable(context, resId)
}
