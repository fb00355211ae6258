/*
 * Captures a view into a PNG image and stores it. Construction toggles a listener view on the home
 * root view; its click and long-click listeners share one job reference. createAndSaveScreenshot
 * draws the view on the caller's thread, then compresses and writes on the IO dispatcher through
 * writeImage. writeImage uses the MediaStore on Android 10 and later and the app's external
 * pictures folder otherwise.
 */
package dralalio.launcher.util

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.View
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import java.io.File
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class ScreenshotSaver(internal val activity: HomeActivity) {
    /**
     * Resolved on first use, so only the pre-Android-10 branch of writeImage looks up the
     * directory.
     */
    private val outputDirLazy: kotlin.Lazy<File> = lazy { File("${activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}") }
    internal val outputDir: File by outputDirLazy

    init {
        installListenerView(activity)
    }

    // Removes the listener view if it is already shown, otherwise inflates and installs it.
    private fun installListenerView(activity: HomeActivity) {
        val view = AtomicReference<View?>(activity.findRootView().findViewById(R.id.screenshot_listener))
        // Constructing again while the view is attached removes it instead of adding a second one.
        if (view.get() != null) {
            activity.findRootView().removeView(view.get())
        } else {
            view.set(
                activity.layoutInflater.inflate(R.layout.home_view_screenshot_listener, activity.findRootView(), false)
            )
            activity.findRootView().addView(view.get())
            val job = AtomicReference<Job?>(null)
            // Both listeners hold the same job reference, so a long-press cancels whatever job
            // that reference holds at that moment.
            view.get()!!.setOnLongClickListener(LongClickRemover(activity, job))
            view.get()!!.setOnClickListener(LaunchJobClickListener(this, job, activity, view))
        }
    }

    internal fun writeImage(name: String, block: (OutputStream) -> Unit) {
        if (SdkVersionFlags.isAtLeastAndroid10) {
            activity.contentResolver?.let { backend ->
                val contentDetails = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    // The entry stays pending until the update below clears the flag after block
                    // has written the stream.
                    put(MediaStore.Images.Media.IS_PENDING, true)
                }

                backend.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentDetails)?.let { uri ->
                    backend.openOutputStream(uri)?.use { stream ->
                        block(stream)
                        // Reached only if block returns normally; if it throws, the stream is
                        // closed and the exception propagates to createAndSaveScreenshot.
                        contentDetails.put(MediaStore.Images.Media.IS_PENDING, false)
                        backend.update(uri, contentDetails, null, null)
                    }
                }
            }
        } else {
            this.outputDir.mkdirs()
            val imageFile = File(this.outputDir, name)
            if (imageFile.exists()) {
                imageFile.delete()
            }

            // Unlike the MediaStore branch, failures here are printed and swallowed, so
            // createAndSaveScreenshot still returns true.
            try {
                imageFile.outputStream().use(block)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    suspend fun createAndSaveScreenshot(view: View) : Boolean {
        // A view that has not been laid out has zero width or height, and createBitmap then throws
        // before anything is written.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The name has one-second resolution, so two captures in the same second share a name and
        // the legacy branch replaces the earlier file.
        val screenshotName = "Screenshot_${DateFormat.format("yyMMdd-HHmmss", Calendar.getInstance())}.png"
        view.draw(Canvas(bitmap))

        return withContext(Dispatchers.IO) {
            try {
                writeImage(screenshotName) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                true
            } catch (e: Exception) {
                false
            }
        }
    }
}
