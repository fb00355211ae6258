/*
 * Builds the drawables for contact shortcuts and for call, sms and email actions, coloring them
 * with an accent that is looked up by name in the database. createContactDrawable first tries
 * loadUriDrawable. For a content Uri, that method decodes a bitmap. For an android.resource Uri,
 * it goes through resolveAuthorityContext, resolveResourceOrId and loadDrawable. Every failure on
 * that path ends as null, so the caller falls back to a letter badge or a generic link icon.
 * Tinting passes through tintDrawable, which combines the resolved accent, or the default
 * foreground, with the shared background color.
 */
package dralalio.launcher.sesame

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore

import androidx.core.graphics.drawable.DrawableCompat

import app.launcher.CalendarFilter
import app.launcher.ColorExtractor
import app.launcher.LetterBadgeDrawable
import app.launcher.ScaledBitmapDrawable
import app.launcher.ScaledDrawable
import app.launcher.TintedIconDrawable
import app.launcher.WindowTextColorUtils
import app.launcher.getColorCompat
import app.launcher.getDrawableCompat
import app.launcher.loadDrawable

import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.SwitchCaseException

object IconResolver {

  fun createContactDrawable(
      component: CoreComponent,
      photoUri: Uri?,
      label: CharSequence,
      tint: String?
  ): Drawable {
    val context = component.context
    val background =
        context.getColorCompat(R.color.sesame_shortcut_background_color)

    // A null photoUri and a photo that fails to load both leave drawable null, so both take the
    // fallback branch.
    val drawable = photoUri?.let { loadUriDrawable(component, it, tint) }

    return when {
      drawable != null -> drawable

      else -> {
        // If findNameLetter returns null, the generic link icon is shown in the default colors.
        // Otherwise a letter badge is filled with the accent color.
        val name = CalendarFilter.findNameLetter(label)

        when (name) {
          null -> {
            val icon = context.getDrawable(R.drawable.ic_link_24dp)

            TintedIconDrawable(
                context,
                icon,
                context.getColorCompat(R.color.sesame_shortcut_foreground_color),
                background)
          }

          else -> {
            val foreground = resolveAccentColor(component, tint)
                ?: context.getColorCompat(R.color.sesame_shortcut_foreground_color)

            // The letter's text color is computed from the fill color by WindowTextColorUtils, not
            // taken from resources.
            LetterBadgeDrawable(context, name, WindowTextColorUtils(foreground).textColor(), foreground)
          }
        }
      }
    }
  }

  fun createActionIcon(
      component: CoreComponent,
      action: String,
      accent: String?
  ): Drawable? {
    val context = component.context

    // Only "call", "sms" and "email" are accepted. Any other string throws SwitchCaseException
    // instead of returning null.
    return when (action) {
      "call" -> {
        val icon = context.getDrawableCompat(R.drawable.ic_phone_24dp)

        tintDrawable(component, icon, accent)
      }

      "sms" -> {
        val icon = context.getDrawableCompat(R.drawable.ic_chat_bubble_outline_24dp)

        tintDrawable(component, icon, accent)
      }

      "email" -> {
        val icon =
            context.getDrawableCompat(R.drawable.ic_mail_outline_white_24dp)

        tintDrawable(component, icon, accent)
      }

      else -> throw SwitchCaseException(action)
    }
  }

  fun tintDrawable(
      component: CoreComponent,
      drawable: Drawable,
      tint: String?
  ): Drawable {
    val context = component.context

    // mutate() on the wrapped drawable gives it its own state, so the tint does not reach other
    // users of the same resource.
    val mutatedDrawable = DrawableCompat.wrap(drawable).mutate()

    val color = resolveAccentColor(component, tint)

    val foreground =
        color ?: context.getColorCompat(R.color.sesame_shortcut_foreground_color)

    val background =
        context.getColorCompat(R.color.sesame_shortcut_background_color)

    val minContrast = 2f

    // The icon is tinted with the color this returns, passing minContrast as a Double, rather than
    // with the raw accent.
    val contrastColor = ColorExtractor.findContrastingColor(
        foreground,
        background,
        true,
        minContrast.toDouble())

    return TintedIconDrawable(context, mutatedDrawable, contrastColor, background)
  }

  private fun resolveAccentColor(
      component: CoreComponent,
      tint: String?
  ): Int? {
    // A null tint skips the database lookup.
    if (tint == null) return null

    // A stored color of 0 means that no accent is set.
    return when (val accentColor = component.database.accents()
        .accentByName(tint, component.analytics2.mySerialNumber)) {
      null -> null
      0 -> null
      else -> accentColor
    }
  }

  private fun loadUriDrawable(
      component: CoreComponent,
      uri: Uri,
      tint: String?
  ): Drawable? {
    val context = component.context

    return try {
      // Only content and android.resource schemes produce a drawable. Any other scheme, such as
      // file or http, gives null without an error.
      val drawable = when (uri.scheme) {
        ContentResolver.SCHEME_CONTENT -> {
          val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
          // Unless commonIcon asks for tinting, both branches scale by the same factor,
          // 0.9166667f.
          bitmap?.let { ScaledBitmapDrawable(it, 0.9166667f) }
        }

        ContentResolver.SCHEME_ANDROID_RESOURCE -> {
          val sys = loadResourceDrawable(context, uri)

          if (sys != null) {
            when (uri.getBooleanQueryParameter("commonIcon", false)) {
              true -> tintDrawable(component, sys, tint)
              else -> ScaledDrawable(sys, 0.9166667f)
            }
          } else null
        }

        else -> null
      }

      drawable
    } catch (e: Exception) {
      // Any failure to load the image leaves the caller to use its fallback icon.
      null
    } catch (e: OutOfMemoryError) {
      null
    }
  }

  private fun loadResourceDrawable(
      context: Context,
      uri: Uri
  ): Drawable? {
    // A Uri without an authority yields null rather than an exception.
    return uri.authority?.let { authority ->
      val launcherContext = resolveAuthorityContext(context, uri, authority)
      val resourceOrId = resolveResourceOrId(launcherContext, uri)

      launcherContext.loadDrawable(resourceOrId)
    }
  }

  /**
   * Returns the context of the package named by the Uri's authority. If that package cannot be
   * found but its name starts with our own package name, our own context is used instead.
   */
  private fun resolveAuthorityContext(
      context: Context,
      uri: Uri,
      authority: String
  ): Context {
    // The launcher's own package is used directly, without calling createPackageContext.
    return if (authority == context.packageName) {
      context
    } else try {
      context.createPackageContext(authority, 0)
    } catch (e: PackageManager.NameNotFoundException) {
      // If checkUriForExpectedPackage rejects the authority, an IllegalArgumentException is
      // thrown. loadUriDrawable catches it and returns null.
      val dogfoodParentPackage = CalendarFilter.checkUriForExpectedPackage(
          authority,
          context.packageName,
          false)
      if (dogfoodParentPackage) {
        context
      } else {
        throw IllegalArgumentException("Failed to obtain context or unrecognized Uri format for:"
            + " $uri", e)
      }
    }
  }

  /**
   * Looks up the id of the resource named by the Uri's type and name segments, falling back to
   * the system resources.
   */
  private fun Resources.resolveResourceId(uri: Uri): Int {
    val segments = uri.pathSegments
    // resolveResourceOrId only calls this for exactly two path segments, so indexes 0 and 1 are
    // present.
    val type = segments[0]
    val name = segments[1]

    var id = getIdentifier(name, type, uri.authority)

    if (id == Resources.ID_NULL) {
      id = Resources.getSystem().getIdentifier(name, type, "android")
    }

    if (id == Resources.ID_NULL) {
      throw IllegalArgumentException("Failed to find resource id for: $uri")
    }

    return id
  }

  /**
   * Parsing logic for resource vs. numeric ids: one path segment is a numeric id, two are a
   * resource type and name.
   */
  private fun resolveResourceOrId(
      context: Context,
      uri: Uri
  ): Int {
    return when (uri.pathSegments.size) {
      1 -> parseNumericId(uri)

      2 -> context.resources.resolveResourceId(uri)

      else -> throw IllegalArgumentException("Unrecognized Uri format: $uri")
    }
  }

  private fun parseNumericId(uri: Uri): Int {
    val segments = uri.pathSegments

    try {
      // A single non-numeric segment becomes an IllegalArgumentException, which loadUriDrawable
      // turns into null.
      return Integer.parseInt(segments[0])
    } catch (e: NumberFormatException) {
      throw IllegalArgumentException("Unrecognized Uri format: $uri", e)
    }
  }
}
