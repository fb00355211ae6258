/*
 * Keeps the launcher's font choice and turns it into typefaces. The font type, custom font file
 * name and hybrid flag are stored in SharedPreferences, and createFontSet maps them to a FontSet
 * that views query through getTypeface. Importing a font runs in this order: onActivityResult,
 * importFontFromUri, copyFontStream (which validates the file and calls trimFontCache), then
 * installFontFile. After a change is saved, restartAfterFontChange either restarts the app or
 * rebuilds fontSet and recreates the home activity. The hybrid type takes effect only while a
 * purchase is active, and init must finish before fontSet is read.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.view.animation.Interpolator
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import app.launcher.ActivityEventHub
import app.launcher.ErrorReporter
import app.launcher.RecreateAction
import androidx.core.content.res.ResourcesCompat
import app.launcher.logError
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.AppComponent
import dralalio.launcher.dialog.ActionSheetDialog
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.text.FontPickerDialog.FontAdapter
import dralalio.launcher.util.LauncherUtil
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.StringCaseFormatter
import dralalio.launcher.util.SwitchCaseException
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * coroutineScope is the CoreComponent used to launch home recreation. activityHost delivers
 * activity results here once init has registered this listener.
 */
class FontManager(
    private val coroutineScope: CoreComponent,
    private val context: Context,
    private val preferences: SharedPreferences,
    val purchaseManager: PurchaseStateStore,
    val activityHost: ActivityEventHub
) : ActivityEventHub.ActivityListener {
    /**
     * Computed again on every access. copyFontStream creates the directory, and installFontFile
     * compares each file's parent against this path.
     */
    private val fontDirectory: File
        get() = File(context.filesDir, "fonts")

    /**
     * A missing key reads as Work Sans v2. A stored hybrid value reads as Work Sans v2 while
     * unpurchased, so prefs can hold 1 while this returns 2.
     */
    private val fontType: Int
        get() = preferences.getInt(KEY_FONT_TYPE, FONT_TYPE_WORK_SANS_V2).let { type ->
            if (type == FONT_TYPE_HYBRID && !purchaseManager.getPurchaseState().isPurchased()) FONT_TYPE_WORK_SANS_V2 else type
        }

    private val customFontFileName: String?
        get() = preferences.getString(KEY_CUSTOM_FONT_FILE_NAME, null)

    /**
     * Example: a hybrid file "my_font.ttf" becomes "my_font" and is then case-formatted. A null or
     * empty name gives the fallback string. An unknown stored type such as 7 throws
     * SwitchCaseException.
     */
    val currentFontName: String
        get() = when (fontType) {
            FONT_TYPE_SYSTEM -> context.getString(R.string.font_name_system)
            FONT_TYPE_HYBRID -> customFontFileName?.takeIf { it.isNotEmpty() }?.let(::formatFontName)
                ?: context.getString(R.string.font_name_fallback)
            FONT_TYPE_WORK_SANS_V2 -> context.getString(R.string.font_name_default_v2)
            NIAGARA_PRO -> context.getString(R.string.font_family_niagara_pro)
            else -> throw SwitchCaseException(fontType)
        }

    /**
     * The !! throws a NullPointerException if the font resource cannot be loaded.
     */
    private fun Context.getFont(id: Int): Typeface = ResourcesCompat.getFont(this, id)!!

    /**
     * These getters are evaluated on every access and are not stored; each loads the resource
     * named in its body.
     */
    private val boldTypeface: Typeface
        get() = context.getFont(R.font.josefin_sans_bold)

    private val lightTypeface: Typeface
        get() = context.getFont(R.font.josefin_sans_regular)

    private val mediumTypeface: Typeface
        get() = context.getFont(R.font.josefin_sans_light)

    private val defaultTypeface: Typeface
        get() = Typeface.DEFAULT

    private val serifTypeface: Typeface
        get() = context.getFont(R.font.work_sans)

    private fun loadJosefinSans(): Typeface = context.getFont(R.font.josefin_sans)

    private fun workSansMedium(): Typeface = context.getFont(R.font.work_sans_medium)

    private fun isHybridModeEnabled(): Boolean =
        preferences.getBoolean(KEY_CUSTOM_FONT_USE_HYBRID_MODE, true)

    /**
     * True only when isAtLeastP holds and isAtLeastQ does not. In that range commit writes before
     * returning, which matters because restartAfterFontChange then restarts the app.
     */
    private fun shouldCommitSynchronously(): Boolean =
        SdkVersionFlags.isAtLeastP && !SdkVersionFlags.isAtLeastQ

    private fun saveFontType(fontType: Int) {
        // Throws IllegalArgumentException when storing the hybrid type without a purchase; every
        // other type is accepted.
        require(fontType != FONT_TYPE_HYBRID || purchaseManager.getPurchaseState().isPurchased())

        val useCommit = shouldCommitSynchronously()
        preferences.edit(commit = useCommit) {
            putInt(KEY_FONT_TYPE, fontType)
        }
    }

    private fun saveHybridMode(enabled: Boolean) {
        val useCommit = shouldCommitSynchronously()
        preferences.edit(commit = useCommit) {
            putBoolean(KEY_CUSTOM_FONT_USE_HYBRID_MODE, enabled)
        }
        // Applies the new hybrid flag straight away by restarting or recreating.
        restartAfterFontChange()
    }

    private fun saveFontFileName(fileName: String) {
        val useCommit = shouldCommitSynchronously()
        preferences.edit(commit = useCommit) {
            putString(KEY_CUSTOM_FONT_FILE_NAME, fileName)
        }
    }

    /**
     * Migration runs before refreshFontSet so a migrated font is included in the first FontSet.
     * fontSet is lateinit, so getTypeface fails if it is called before this point.
     */
    init {
        migrateLegacyFont()
        refreshFontSet()
        activityHost.watchActivity(this)
    }

    // Evicts the least recently used cached fonts until the file count and the total size fit the limits.
    private fun trimFontCache(newFile: File): Boolean {
        // Returns false if the active font is too big and cannot be deleted. In that case newFile
        // stays on disk.
        if (!cleanupOversizedFont()) {
            return false
        }

        if (!newFile.exists()) {
            return false
        }

        // newFile's size counts toward the budget, but newFile is excluded from the eviction
        // candidates below.
        val requiredSpace = newFile.length()

        while (true) {
            val fontFiles = fontDirectory.listFiles()?.filterNot { it == newFile }
            // With no other cached files this returns true, whatever newFile's size.
            if (fontFiles.isNullOrEmpty()) return true

            val totalSize = fontFiles.sumOf { it.length() }

            // Example: 9 other files totalling 3,500,000 bytes plus a 600,000-byte newFile gives
            // 4,100,000, which exceeds 4,000,000. The oldest file by lastModified is deleted and
            // the loop recomputes.
            if (fontFiles.size > MAX_FONT_FILES ||
                totalSize + requiredSpace > MAX_TOTAL_FONT_BYTES) {

                val deleted = try {
                    fontFiles.minByOrNull { it.lastModified() }?.delete() ?: false
                } catch (e: SecurityException) {
                    false
                }

                // A failed or refused deletion leaves the loop, so newFile is deleted and the
                // import reports failure.
                if (!deleted) break
            } else {
                return true
            }
        }

        newFile.delete()
        return false
    }

    /**
     * Both requires throw IllegalArgumentException. The file must sit directly in fontDirectory,
     * and a purchase must be active.
     */
    private fun installFontFile(file: File) {
        require(file.parentFile == fontDirectory)
        require(purchaseManager.getPurchaseState().isPurchased())

        try {
            // A fresh timestamp makes this file the newest, so trimFontCache evicts it last. A
            // failure here is only reported.
            file.setLastModified(System.currentTimeMillis())
        } catch (e: Exception) {
            ErrorReporter.recordException(e)
        }

        // The name is saved before the type, then the change is applied.
        saveFontFileName(file.name)
        saveFontType(FONT_TYPE_HYBRID)
        restartAfterFontChange()
    }

    /**
     * Inside the synchronous-commit SDK range the whole app restarts. Otherwise fontSet is rebuilt
     * first, so the recreated home activity already reads the new typefaces.
     */
    private fun restartAfterFontChange() {
        if (shouldCommitSynchronously()) {
            LauncherUtil.restartApp(context)
        } else {
            refreshFontSet()
            coroutineScope.launch {
                activityHost.busyState.recreate(RecreateAction.RECREATE_HOME_ACTIVITY)
            }
        }
    }

    /**
     * Assigned in init and replaced on each refresh. The three aliases below return whatever set
     * is current, but a reference held earlier keeps the old typefaces.
     */
    lateinit var fontSet: FontSet

    /** The typefaces of the chosen font. */
    val fontFamily: FontSet get() = fontSet

    val typefaces: FontSet get() = fontSet

    /** The typefaces the list headers are drawn with. */
    val appearance: FontSet get() = fontSet

    private fun refreshFontSet() {
        fontSet = createFontSet()
    }

    private fun createFontSet(): FontSet {
        // Reads the downgraded type, so an unpurchased hybrid choice arrives here as Work Sans v2.
        val type = fontType

        if (type == FONT_TYPE_HYBRID && purchaseManager.getPurchaseState().isPurchased()) {
            customFontFileName?.let { fileName ->
                val file = File(fontDirectory, fileName)
                val customFont = loadTypefaceFromFile(file)
                val customBold = Typeface.create(customFont, Typeface.BOLD)

                // A missing or unreadable file skips this block. A hybrid type then falls through
                // to the else branch below and gets the Work Sans set.
                if (customFont != null) {
                    // With hybrid mode on, body text uses the bundled work_sans resource. Bold,
                    // italic and light use the custom font, and medium uses its bold style.
                    val regularTypeface = if (isHybridModeEnabled()) serifTypeface else customFont
                    return FontSet(
                        regular = regularTypeface,
                        bold = customFont,
                        italic = customFont,
                        medium = customBold,
                        light = customFont,
                    )
                }
            }
        }

        return when (type) {
            // Regular, bold and italic are all Typeface.DEFAULT; medium and light are looked up by
            // family name.
            FONT_TYPE_SYSTEM -> {
                val systemFont = defaultTypeface
                FontSet(
                    regular = systemFont,
                    bold = systemFont,
                    italic = systemFont,
                    medium = Typeface.create("sans-serif-medium", Typeface.NORMAL),
                    light = Typeface.create("sans-serif-light", Typeface.NORMAL),
                )
            }
            NIAGARA_PRO -> FontSet(
                regular = serifTypeface,
                bold = loadJosefinSans(),
                italic = loadJosefinSans(),
                medium = boldTypeface,
                light = lightTypeface,
                fallback = mediumTypeface,
            )
            else -> FontSet(
                regular = serifTypeface,
                bold = workSansMedium(),
                italic = loadJosefinSans(),
                medium = boldTypeface,
                light = serifTypeface,
                fallback = mediumTypeface,
            )
        }
    }

    /**
     * Runs only while the legacy name key exists. It copies filesDir/launcher_font.ttf to
     * fonts/<name>.ttf and removes the key at the end in every case, so it runs at most once.
     */
    private fun migrateLegacyFont() {
        if (!preferences.contains(KEY_CUSTOM_FONT_NAME)) {
            return
        }

        val oldFontFile = File(context.filesDir, LEGACY_FONT_FILE_NAME)
        val name = preferences.getString(KEY_CUSTOM_FONT_NAME, null) ?: "customFont"
        val newFileName = "$name.ttf"
        val newFontFile = File(fontDirectory, newFileName)

        try {
            if (oldFontFile.exists()) {
                // Kotlin's copyTo creates the parent directory but throws if the target already
                // exists; the catch below absorbs that.
                oldFontFile.copyTo(newFontFile)
                oldFontFile.delete()

                preferences.edit {
                    putString(KEY_CUSTOM_FONT_FILE_NAME, newFileName)
                    // saveFontType's require throws when unpurchased, and the surrounding catch
                    // swallows it as well.
                    saveFontType(FONT_TYPE_HYBRID)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        preferences.edit { remove(KEY_CUSTOM_FONT_NAME) }
    }

    /**
     * Returns false only when the active file exists, is larger than 1,000,000 bytes and cannot be
     * deleted. Example: a 1,200,000-byte file returns the result of its deletion.
     */
    private fun cleanupOversizedFont(): Boolean {
        customFontFileName?.let { fileName ->
            val file = File(fontDirectory, fileName)
            if (file.exists() && file.length() > MAX_ACTIVE_FONT_BYTES) {
                return file.delete()
            }
        }
        return true
    }

    /**
     * Returns null when the file is missing, when createFromFile throws, or when it returns the
     * same object as Typeface.DEFAULT.
     */
    private fun loadTypefaceFromFile(file: File): Typeface? {
        if (!file.exists()) return null

        return try {
            val typeface = Typeface.createFromFile(file)
            if (typeface !== Typeface.DEFAULT) typeface else null
        } catch (e: RuntimeException) {
            null
        }
    }

    /**
     * A null or blank name gives "". Otherwise only the last extension is removed, so "a.b.ttf"
     * becomes "a.b", and a name with no dot stays whole.
     */
    private fun formatFontName(value: String?): String {
        if (value.isNullOrBlank()) return ""
        val fileWithoutExtension = stripExtension(value)
        return StringCaseFormatter.format(fileWithoutExtension, true).toString()
    }

    private fun stripExtension(fileName: String): String = fileName.substringBeforeLast(".")

    /**
     * Reads only the first row. A SecurityException gives null silently, while other exceptions
     * are logged first.
     */
    private fun queryFileInfo(uri: Uri): FileInfo? = try {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                val size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                FileInfo(name, size)
            } else {
                null
            }
        }
    } catch (e: SecurityException) {
        null
    } catch (e: Exception) {
        e.logError()
        null
    }

    /**
     * Checks run in order: provider info, a size of at most 8,000,000 bytes, an openable stream,
     * then a display name. Example: a 9,000,000-byte file is rejected before any copy.
     */
    private fun importFontFromUri(uri: Uri): Boolean {
        val fileInfo = queryFileInfo(uri) ?: return false
        if (fileInfo.size > MAX_FONT_SIZE_BYTES) return false
        val stream = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            e.logError()
            null
        } ?: return false
        val fileName = fileInfo.name ?: return false
        return importFontStream(stream, fileName)
    }

    /**
     * Any exception from copying or installing, including the require failures, is logged and
     * becomes false, so the caller shows its error toast.
     */
    private fun importFontStream(inputStream: InputStream, sourceName: String): Boolean = try {
        copyFontStream(inputStream, sourceName)
    } catch (e: Exception) {
        e.logError()
        false
    }

    private fun copyFontStream(inputStream: InputStream, fileName: String): Boolean {
        require(purchaseManager.getPurchaseState().isPurchased())

        fontDirectory.mkdir()
        // File(fileName).name drops any directory parts of the provider's name, keeping the target
        // inside fontDirectory. An existing file with the same name is overwritten.
        val targetFile = File(fontDirectory, File(fileName).name)

        inputStream.use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        // A file that does not load as a typeface is removed before any eviction happens.
        if (loadTypefaceFromFile(targetFile) == null) {
            targetFile.delete()
            return false
        }

        // If trimming fails, the file is not installed and the stored choice stays unchanged.
        if (!trimFontCache(targetFile)) return false

        installFontFile(targetFile)
        return true
    }

    private fun showFontDialog(launcher: AppComponent) {
        launcher.dialogManager.show(p = CustomFontSetup(this, launcher))
    }

    private fun showInfoDialog(launcher: AppComponent) {
        launcher.dialogManager.show(p = FontDialogBuilder(this, launcher))
    }

    /**
     * Adds three fixed tiles, then a hybrid tile only if the current type is hybrid and its file
     * is in cachedFonts, then the remaining cached files.
     */
    private fun buildFontList(
        builder: FontAdapter.FontOptionBuilder,
        launcher: AppComponent,
        cachedFonts: List<File>,
    ) {
        builder.setTitle(R.string.pref_font)

        builder.addTile(StandardFontOption(FONT_TYPE_SYSTEM), R.string.font_name_system, font = defaultTypeface)
        builder.addTile(
            StandardFontOption(FONT_TYPE_WORK_SANS_V2),
            R.string.font_name_default_v2,
            subtext = context.getString(
                R.string.concatenation_colon,
                context.getString(R.string.font_primary_font),
                context.getString(R.string.font_name_work_sans),
            ),
            font = workSansMedium(),
        )
        builder.addTile(
            StandardFontOption(NIAGARA_PRO),
            R.string.font_family_niagara_pro,
            subtext = context.getString(
                R.string.concatenation_colon,
                context.getString(R.string.font_primary_font),
                context.getString(R.string.font_name_josefin_sans),
            ),
            font = loadJosefinSans(),
        )

        val selected = StandardFontOption(fontType)
        val currentName = customFontFileName
        val selectedFile = if (fontType == FONT_TYPE_HYBRID) {
            cachedFonts.firstOrNull { it.name == currentName }
        } else null

        // Only when the selected file is found is the remaining list sorted with
        // FileNameComparator; otherwise cachedFonts keeps the order it was given in.
        val displayList = if (selectedFile != null) {
            cachedFonts.filter { it != selectedFile }.sortedWith(FileNameComparator())
        } else cachedFonts

        if (selectedFile != null) {
            val description = context.getString(
                R.string.concatenation_hybrid_font,
                context.getString(R.string.font_hybrid_mode),
                context.getString(if (isHybridModeEnabled()) R.string.state_enabled else R.string.state_disabled),
                context.getString(R.string.button_tap_to_change),
            )
            builder.addTile(
                StandardFontOption(FONT_TYPE_HYBRID),
                sequence = currentFontName,
                subtext = description,
                font = fontSet.pickTypeface(isHeading = false, isBold = true),
            )
        }

        if (displayList.isNotEmpty()) {
            for (file in displayList) {
                // Files that no longer load are skipped without a tile.
                val previewTypeface = loadTypefaceFromFile(file) ?: continue
                builder.addTile(
                    FontHistoryOption(file),
                    sequence = formatFontName(file.name),
                    font = previewTypeface,
                    onSelect = FontDeleteAction(file, this@FontManager, builder, launcher),
                )
            }
            // The removal hint appears only under a non-empty history.
            builder.addHeader(R.string.font_remove_hint)
        }

        builder.updateSelection(selected)

        builder.show(
            dismissOnSelection = true,
            callback = FontSheetCallback(this@FontManager, launcher, selected),
        )

        builder.addButton(R.string.font_add_custom_font) { showFontDialog(launcher) }
    }

    /**
     * Index 0 of attrs is read as the heading flag. A null base counts as not bold. Example: a
     * bold base with no attrs returns fontSet.bold.
     */
    fun getTypeface(base: Typeface?, attrs: TypedArray? = null): Typeface {
        val isHeading = attrs?.getBoolean(0, false) ?: false
        val isBold = base?.isBold ?: false
        return fontSet.pickTypeface(isHeading, isBold)
    }

    fun onFontOptionSelected(launcher: AppComponent) {
        launcher.launch(block = FontChooserContinuation(this, launcher))
    }

    /**
     * Permission results are never consumed.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean) = false

    /**
     * Any result for REQUEST_CHOOSE_FONT is consumed, including a cancel, which does nothing.
     * RESULT_OK with no data URI shows the error toast.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = when (requestCode) {
        REQUEST_CHOOSE_FONT -> {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val importResult: Boolean = data?.data?.let { importFontFromUri(it) } ?: false

                    // a taken font recreates home already (installFontFile)
                    if (!importResult) {
                        Toast.makeText(activity, R.string.error_font_invalid, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            true
        }
        else -> false
    }

    // Members under the names the font dialogs call them by

    val contextAccessor: Context get() = context

    val isHybridModeEnabledFor: Boolean get() = isHybridModeEnabled()

    fun setHybridModeEnabled(enabled: Boolean) {
        saveHybridMode(enabled)
        restartAfterFontChange()
    }

    fun getFontDirectoryFor(): File = fontDirectory

    fun getFontTypeFor(): Int = fontType

    /**
     * Reads the given manager's type, not this one's; the same holds for the other overloads that
     * take a manager.
     */
    fun typeFor(manager: FontManager): Int = manager.fontType

    fun applyFontTypeFor(fontType: Int) = saveFontType(fontType)

    fun applyFontTypeFor(manager: FontManager, fontType: Int) = manager.saveFontType(fontType)

    fun restartAfterFontChangeFor() = restartAfterFontChange()

    fun restartAfterFontChangeFor(manager: FontManager) = manager.restartAfterFontChange()

    /**
     * requireNotNull throws IllegalArgumentException for a null file.
     */
    fun installFontFileFor(file: File?) = installFontFile(requireNotNull(file))

    /**
     * Returns the given manager's Josefin Sans typeface.
     */
    fun getRegularTypefaceFor(manager: FontManager): Typeface = manager.loadJosefinSans()

    fun getFontTitle(fileName: String?): String = formatFontName(fileName)

    fun showInfoDialogFor(launcher: AppComponent) = showInfoDialog(launcher)

    /** A font of the history needs pro: the custom font dialog offers it */
    fun showConfirmDialogFor(launcher: AppComponent) = showFontDialog(launcher)

    fun showFontPicker(launcher: AppComponent) = onFontOptionSelected(launcher)

    fun buildFontSheetFor(builder: FontAdapter.FontOptionBuilder, launcher: AppComponent, cachedFonts: List<File>) =
        buildFontList(builder, launcher, cachedFonts)

    /** Types the names of the installed apps into [view], one after another, until the scope ends */
    suspend fun animateHeader(sheet: ActionSheetDialog, view: TextView, interpolator: Interpolator) = coroutineScope {
        // coroutineScope returns only after every coroutine started in this scope has finished.
        TypewriterAnimation(sheet.launcher, sheet, view, interpolator).invoke(this)
    }

    /** What the hybrid mode dialog works on */
    interface HybridModeHandler {
        val fontManager: FontManager
        val fullCoreComponent: AppComponent
    }

    /**
     * fallback defaults to italic when not given. Only the Niagara Pro and Work Sans sets pass
     * their own fallback.
     */
    class FontSet(
        val regular: Typeface,
        val bold: Typeface,
        val italic: Typeface,
        val medium: Typeface,
        val light: Typeface,
        val fallback: Typeface = italic,
    ) {
        /**
         * Italic takes precedence over bold.
         */
        fun getTypeface(isBold: Boolean, isItalic: Boolean): Typeface = if (isItalic) italic else pickTypeface(false, isBold)

        /** The typeface of headings. */
        val typeface: Typeface get() = pickTypeface(true, true)

        /**
         * Mapping: a bold heading gets medium, any other heading gets italic, bold body text gets
         * bold, and other text gets regular. light and fallback are never returned here.
         */
        fun pickTypeface(isHeading: Boolean, isBold: Boolean): Typeface = when {
            isHeading -> if (isBold) medium else italic
            else -> if (isBold) bold else regular
        }
    }

    /**
     * name is null when the provider gives no display name, and importFontFromUri then rejects the
     * file.
     */
    class FileInfo(val name: String?, val size: Long)

    companion object {
        /**
         * These keys locate values already saved on the device, so renaming one loses that
         * setting.
         */
        private const val KEY_FONT_TYPE = "dralalio.launcher.key.FONT_TYPE"
        private const val KEY_CUSTOM_FONT_FILE_NAME = "dralalio.launcher.key.CUSTOM_FONT_FILE_NAME"
        private const val KEY_CUSTOM_FONT_NAME = "dralalio.launcher.key.CUSTOM_FONT_NAME"
        private const val KEY_CUSTOM_FONT_USE_HYBRID_MODE = "dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE"
        private const val LEGACY_FONT_FILE_NAME = "launcher_font.ttf"

        /**
         * These values are stored in preferences. Renumbering them would reinterpret every saved
         * choice.
         */
        private const val FONT_TYPE_SYSTEM = 0
        private const val FONT_TYPE_HYBRID = 1
        private const val FONT_TYPE_WORK_SANS_V2 = 2
        private const val NIAGARA_PRO = 3

        /**
         * MAX_FONT_SIZE_BYTES limits a single import, MAX_TOTAL_FONT_BYTES and MAX_FONT_FILES
         * limit the other cached files during trimming, and MAX_ACTIVE_FONT_BYTES limits the
         * current font.
         */
        private const val MAX_FONT_FILES = 9
        private const val MAX_TOTAL_FONT_BYTES = 4_000_000L
        private const val MAX_FONT_SIZE_BYTES = 8_000_000L
        private const val MAX_ACTIVE_FONT_BYTES = 1_000_000L

        /**
         * onActivityResult matches picker results by this code.
         */
        private const val REQUEST_CHOOSE_FONT = 5404
    }
}
