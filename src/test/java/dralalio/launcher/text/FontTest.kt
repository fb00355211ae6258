/*
 * Robolectric tests of the font chooser. Picking the system font recreates home with labels in
 * Typeface.DEFAULT, and the pro family shows a purchase prompt while unpaid. An imported font
 * joins the chooser and can be deleted again, while a file that isn't a usable font is refused
 * with a toast. Each font change recreates the activity, so tests observe appConfig to catch the
 * new one and call makeVisible by reflection if its window isn't attached. Imports run through the
 * chooser's picker: PickedFiles answers name and size queries, the resolver shadow supplies the
 * bytes, and receiveResult hands back the chosen uri.
 */
package dralalio.launcher.text

import android.graphics.Typeface
import android.view.View
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.ui.HomeActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import dralalio.launcher.LauncherTestSupport.texts
import dralalio.launcher.settings.SettingsTestSupport.clickRow
import dralalio.launcher.settings.SettingsTestSupport.openSettings
import dralalio.launcher.settings.SettingsTestSupport.rowTitled
import dralalio.launcher.purchase.PurchaseFlags
import java.io.ByteArrayInputStream
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.junit.Assert.assertNotEquals
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import android.view.ViewGroup
import android.widget.TextView
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.ui.WallpaperManagerShadow
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperManagerShadow::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FontTest {

    @Test
    fun choosingTheSystemFontRecreatesHomeWithItsLabelsInThatTypeface() {
        installApp("com.example.notes", "Notes")
        val home = startHome()
        tap(home.findViewById(R.id.large_fab))
        waitUntil { rowWithText(home, "Notes") != null }
        val before = labelOf(home, "Notes").typeface
        val component = home.appComponent
        var shown: BaseActivity? = null
        // Records each activity appConfig reports; after the font change it should report a new
        // HomeActivity.
        component.appConfig.observe { shown = it.get() }

        component.editor.showFontPicker(component)
        waitUntil { viewWithText(home.window.decorView, "System") != null }
        tapText(home.window.decorView, "System")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS) // the chooser applies the font after a short pause

        assertTrue(waitUntil { shown is HomeActivity && shown !== home })
        val again = shown as HomeActivity
        // A recreated activity may not be attached to a window yet, so makeVisible is called by
        // reflection before its views are searched.
        if (!again.window.decorView.isAttachedToWindow) ReflectionHelpers.callInstanceMethod<Any>(again, "makeVisible")
        // the recreated home comes back on the page it showed, the list of all apps
        if (!waitUntil { rowWithText(again, "Notes") != null }) tap(again.findViewById(R.id.large_fab))
        assertTrue(waitUntil { rowWithText(again, "Notes") != null })
        assertEquals(Typeface.DEFAULT, labelOf(again, "Notes").typeface)
        // Checks that the label's typeface really changed, not that it was DEFAULT from the start.
        assertNotEquals(before, Typeface.DEFAULT)
    }

    /**
     * Finds the app's row, then the TextView inside it whose text is exactly the label; !! fails
     * if the row is missing.
     */
    private fun labelOf(home: HomeActivity, label: String): TextView = viewWithText(rowWithText(home, label)!!, label) as TextView

    @Test
    fun theProFontFamilyShowsTheProPromptWhileNotPurchased() {
        val home = startHome()
        val component = home.appComponent

        component.editor.showFontPicker(component)
        waitUntil { viewWithText(home.window.decorView, "Niagara Pro") != null }
        tapText(home.window.decorView, "Niagara Pro")

        val decor = home.window.decorView
        assertTrue(waitUntil { viewWithText(decor, home.getString(R.string.font_niagara_neo_summary)) != null })
        // While unpaid, the positive button starts with the promo title for FEATURE_PREVIEW, and
        // no apply button is shown.
        val promo = component.purchaseManager.getPromoButton(false, PurchaseEntryPoint.FEATURE_PREVIEW)
        assertTrue(home.findViewById<TextView>(R.id.button_positive).text.startsWith(promo.title))
        assertNull(viewWithText(decor, home.getString(R.string.font_apply)))
    }

    /**
     * Depth-first and in child order, it returns the first visible TextView with exactly this
     * text; any view that isn't VISIBLE is skipped together with all its children.
     */
    private fun viewWithText(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }

    /**
     * Climbs from the matching view to its nearest clickable ancestor; !! throws if the text is
     * absent or nothing above it is clickable.
     */
    private fun tapText(root: View, text: String) {
        var view: View? = viewWithText(root, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }

    /** The files the system picker offers (content://fonts.test/<name>): their names and sizes, as DocumentsUI reports them. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers with one row: the uri's last segment as the display name and the registered
         * bytes' length as the size; an unregistered name throws on !!.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf<Any>(uri.lastPathSegment!!, files[uri.lastPathSegment]!!.size.toLong()))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Static, so the provider instance Robolectric creates reads the bytes the test put
             * in.
             */
            val files = HashMap<String, ByteArray>()
        }
    }

    /**
     * Through the chooser's "Add custom font", picks [name] (holding [bytes]) in the system picker that opens;
     * unless [openable], the picker lists the file but cannot open it.
     */
    private fun importFont(home: BaseActivity, name: String, bytes: ByteArray, openable: Boolean = true) {
        val uri = Uri.parse("content://fonts.test/$name")
        // Registers the provider under the authority "fonts.test" that the uri above names.
        Robolectric.setupContentProvider(PickedFiles::class.java, "fonts.test")
        PickedFiles.files[name] = bytes
        // With no stream registered, the resolver cannot open the uri, though the provider still
        // lists the file.
        if (openable) shadowOf(home.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val component = home.appComponent
        val decor = home.window.decorView
        // a chooser still open is closed first, and its sheet leaves
        component.dialogManager.dismiss(false)
        waitUntil { viewWithText(decor, home.getString(R.string.font_add_custom_font)) == null }
        component.editor.showFontPicker(component)
        waitUntil { viewWithText(decor, home.getString(R.string.font_add_custom_font)) != null }
        tapText(decor, home.getString(R.string.font_add_custom_font))
        waitUntil { viewWithText(decor, home.getString(R.string.font_add_custom_font_button)) != null }
        tapText(decor, home.getString(R.string.font_add_custom_font_button))
        // Idles the main looper so the picker intent gets started before it is read below.
        ShadowLooper.idleMainLooper()
        val pick = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Hands the uri back as the picker's RESULT_OK data, as the system picker would.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
    }

    /** The font chooser's rows, as [home] shows them. */
    private fun chooserTexts(home: HomeActivity): List<String> {
        val component = home.appComponent
        // Reopens the chooser and returns every text under the decor view, including any sheets
        // below it.
        component.editor.showFontPicker(component)
        waitUntil { viewWithText(home.window.decorView, "System") != null }
        return texts(home.window.decorView)
    }

    /** The home shown after a font change recreated [home]. */
    private fun recreated(home: HomeActivity, shown: () -> BaseActivity?): HomeActivity {
        // Waits until the observer reports a HomeActivity other than the old one, which is the
        // recreated home.
        assertTrue(waitUntil { shown() is HomeActivity && shown() !== home })
        val again = shown() as HomeActivity
        if (!again.window.decorView.isAttachedToWindow) ReflectionHelpers.callInstanceMethod<Any>(again, "makeVisible")
        waitUntil()
        return again
    }

    @Test
    fun anImportedFontJoinsTheChooserAndDeletingItRemovesIt() {
        val home = startHome()
        val component = home.appComponent
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))
        var shown: BaseActivity? = null
        component.appConfig.observe { shown = it.get() }
        // A real TrueType file from the test resources next to this class.
        val ttf = javaClass.getResourceAsStream("NotoSansLydian-Regular.ttf")!!.readBytes()

        importFont(home, "Lydian.ttf", ttf)
        // taken: home comes back in the new font, which the chooser lists as the one in use
        val withFont = recreated(home) { shown }
        assertTrue("Lydian" in chooserTexts(withFont))

        // back to the system font: the imported one stays in the list, where a long press removes it
        tapText(withFont.window.decorView, "System")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val withSystem = recreated(withFont) { shown }
        assertTrue("Lydian" in chooserTexts(withSystem))
        var row: View? = viewWithText(withSystem.window.decorView, "Lydian")
        // Climbs to the nearest long-clickable ancestor of the label, the row that a long press
        // removes.
        while (row != null && !row.isLongClickable) row = row.parent as? View
        row!!.performLongClick()
        waitUntil { viewWithText(withSystem.window.decorView, withSystem.getString(R.string.font_remove_confirm_message)) != null }
        tapText(withSystem.window.decorView, withSystem.getString(R.string.button_okay))
        // The import had stored the font as fonts/Lydian.ttf under filesDir; confirming must
        // delete that file.
        assertFalse(File(withSystem.filesDir, "fonts/Lydian.ttf").exists())
        // the chooser comes back on top, without it; the closed sheets are gone
        val decor = withSystem.window.decorView
        val title = withSystem.getString(R.string.pref_font)
        // Texts after the last chooser title, i.e. the sheet on top; if the title is missing,
        // lastIndexOf gives -1, which coerceAtLeast turns into 0, so the whole list is used.
        val onTop = { texts(decor).let { it.subList(it.lastIndexOf(title).coerceAtLeast(0), it.size) } }
        // Exactly one title on screen means a single chooser sheet is left.
        assertTrue(waitUntil { texts(decor).count { it == title } == 1 && "System" in onTop() })
        assertFalse("Lydian" in onTop())
    }

    @Test
    fun withTheLookSettingsOpenAChosenAndAnImportedFontEachRecreateHomeOnceInThatFont() {
        installApp("com.example.notes", "Notes")
        val home = startHome()
        val component = home.appComponent
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))
        // Keeps the order of first report and ignores repeats, so comparing its list catches an
        // extra or missing recreation.
        val homes = LinkedHashSet<HomeActivity>()
        component.appConfig.observe { (it.get() as? HomeActivity)?.let { shown -> homes += shown } }
        val settings = openSettings(home)
        clickRow(settings, "Look")

        clickRow(settings, "Font")
        waitUntil { viewWithText(home.window.decorView, "System") != null }
        tapText(home.window.decorView, "System")
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val withSystem = recreated(home) { homes.last() }
        // Exactly two homes so far: the system font recreated home once.
        assertEquals(listOf(home, withSystem), homes.toList())
        tap(withSystem.findViewById(R.id.large_fab))
        assertTrue(waitUntil { rowWithText(withSystem, "Notes") != null })
        assertEquals(Typeface.DEFAULT, labelOf(withSystem, "Notes").typeface)

        // the chooser opens over the settings in front
        importFont(settings, "Lydian.ttf", javaClass.getResourceAsStream("NotoSansLydian-Regular.ttf")!!.readBytes())
        val withLydian = recreated(withSystem) { homes.last() }
        assertEquals(listOf(home, withSystem, withLydian), homes.toList())
        if (rowWithText(withLydian, "Notes") == null) tap(withLydian.findViewById(R.id.large_fab))
        assertTrue(waitUntil { rowWithText(withLydian, "Notes") != null })
        assertNotEquals(Typeface.DEFAULT, labelOf(withLydian, "Notes").typeface)
        // the Look screen is still there and names the font in use
        assertTrue("Lydian" in texts(rowTitled(settings, "Font")))
    }

    @Test
    fun aFileThatIsNotAFontIsRefused() {
        val home = startHome()
        home.appComponent.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, true))

        // Plain text bytes under a .ttf name.
        importFont(home, "Notes.ttf", "shopping: milk, bread".toByteArray())
        waitUntil()
        assertEquals(home.getString(R.string.error_font_invalid), ShadowToast.getTextOfLatestToast())
        // A refused file leaves nothing under fonts/ and no entry in the chooser.
        assertFalse(File(home.filesDir, "fonts/Notes.ttf").exists())
        assertFalse("Notes" in chooserTexts(home))

        // Cleared, so the next toast check cannot pass on the previous file's toast.
        ShadowToast.reset()
        // Listed by the provider but not openable, and it must get the same error toast.
        importFont(home, "Gone.ttf", ByteArray(16), openable = false)
        waitUntil()
        assertEquals(home.getString(R.string.error_font_invalid), ShadowToast.getTextOfLatestToast())
    }
}
