package dralalio.launcher.icon

// Test support of the icon tests: a fake icon pack and what the rows of the all-apps list show.

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.launcher.AppShortcut
import dralalio.launcher.LauncherTestSupport.context
import dralalio.launcher.LauncherTestSupport.installApp
import dralalio.launcher.LauncherTestSupport.rowWithText
import dralalio.launcher.LauncherTestSupport.startHome
import dralalio.launcher.LauncherTestSupport.tap
import dralalio.launcher.LauncherTestSupport.waitUntil
import dralalio.launcher.R
import dralalio.launcher.ui.HomeActivity
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.StringReader
import java.util.concurrent.Executors
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import org.xmlpull.v1.XmlPullParserFactory

internal object IconTestSupport {

    /**
     * A hidden view and all its children never match, so text of a closed screen isn't found.
     */
    fun viewWithText(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        // Depth first, the first match in child order wins.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { viewWithText(view.getChildAt(it), text) }
        else -> null
    }

    /** The number of see-through pixels of the icon in the row of [label]. */
    fun transparentPixels(home: HomeActivity, label: String): Int {
        // -1 while the row or its icon isn't shown: below any real count, so a "greater than"
        // check keeps waiting.
        val bitmap = iconBitmap(home, label) ?: return -1
        // At 96x96 the count runs from 0 to 9216.
        return (0 until bitmap.width).sumOf { x -> (0 until bitmap.height).count { y -> Color.alpha(bitmap.getPixel(x, y)) == 0 } }
    }

    /** Opens the list of all apps from a fresh home and waits for the row of [label]. */
    fun openAllApps(label: String): HomeActivity {
        val home = startHome()
        tap(home.findViewById(R.id.large_fab))
        waitUntil { rowWithText(home, label) != null }
        return home
    }

    /** The colour at the middle of the icon shown in the row of [label]. */
    fun centerColor(home: HomeActivity, label: String): Int? =
        iconBitmap(home, label)?.let { it.getPixel(it.width / 2, it.height / 2) }

    /**
     * Every icon is drawn at 96x96 whatever its own size, so counts and the centre pixel (48, 48)
     * compare between icons.
     */
    private fun iconBitmap(home: HomeActivity, label: String): Bitmap? {
        // Null when the row isn't shown or holds no image with a drawable.
        val icon = rowWithText(home, label)?.let { firstImage(it) }?.drawable ?: return null
        val size = 96
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, size, size)
        icon.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * ImageViews without a drawable are skipped, so an empty image before the icon isn't taken.
     */
    private fun firstImage(view: View): ImageView? = when {
        view is ImageView && view.drawable != null -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstImage(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Installs an icon pack as the launcher finds one (an activity answering an icon-pack action) whose
     * appfilter maps each component of [icons] to a drawable filled with its colour.
     */
    fun installPack(packageName: String, label: String, icons: Map<String, Int>) {
        // nonLocalizedLabel gives the label without needing a string resource of the pack.
        val app = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            enabled = true
        }
        val activity = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.Apply"
            applicationInfo = app
            exported = true
        }
        val pm = shadowOf(context.packageManager)
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = app
            activities = arrayOf(activity)
        })
        // The pack answers only the first action of R.array.icon_pack_launchers.
        val action = context.resources.getStringArray(R.array.icon_pack_launchers).first()
        pm.addResolveInfoForIntent(Intent(action), ResolveInfo().apply { activityInfo = activity })
        // getResourcesForApplication(packageName) then returns these resources, with the appfilter
        // and drawables below.
        ShadowPackageManager.resources[packageName] = PackResources(context.resources, icons)
    }

    /** Taps the row that shows [text] in [root] (the clickable view around the text). */
    fun tapText(root: View, text: String) {
        // Walks up to the first clickable ancestor; !! fails the test when the text isn't shown or
        // nothing around it is clickable.
        var view: View? = viewWithText(root, text)
        while (view != null && !view.isClickable) view = view.parent as? View
        view!!.performClick()
    }

    /**
     * Starts WorkManager anew for this test's application, for a test that needs the upload work to run: the one the
     * manifest's start-up provider started is dropped. The default process is named: with the Play services meta-data
     * in the manifest, Robolectric leaves the application's processName unset, and WorkManager then takes this
     * process for a secondary one and runs no work.
     */
    fun startWorkManager() {
        // Cleared first: WorkManager.initialize throws when an instance already exists.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        // One worker thread runs the upload work, away from the main looper.
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
            .setDefaultProcessName(context.packageName).build())
    }

    /** Picks the drawable [drawable] of the pack [pack] as the custom icon of the app [packageName], as the custom icon screen does. */
    fun chooseCustomIcon(home: HomeActivity, packageName: String, pack: String, drawable: String) {
        val component = home.appComponent
        // first throws when the app isn't in the list yet.
        val app = component.shareModel.apps.filterIsInstance<AppShortcut>().first { it.appInfo.packageName == packageName }
        val resources = ResourceIconPack(context, context.packageManager.getResourcesForApplication(pack), pack)
        // The drawable is looked up by name in the pack, e.g. icon0 gives DRAWABLE + 0.
        val picked = IconInfo(resources, resources.resources.getIdentifier(drawable, "drawable", pack))
        component.iconPackLoader.updateIcon(app, IconEntry(picked, resources.loadDrawable(picked.resourceId)!!))
    }
}

/** The resources of a test icon pack: an appfilter, and one coloured square drawable per mapped component. */
internal class PackResources(base: Resources, icons: Map<String, Int>) :
    Resources(base.assets, base.displayMetrics, base.configuration) {

    /**
     * Colours in the map's order: index i is the colour of drawable icon$i.
     */
    private val colors = icons.values.toList()
    /**
     * Item i maps the i-th component to icon$i, e.g. two entries give icon0 and icon1.
     */
    private val appfilter = "<resources>" + icons.entries.mapIndexed { i, (component, _) ->
        "<item component=\"$component\" drawable=\"icon$i\"/>"
    }.joinToString("") + "</resources>"

    // the pack's list of its icons, which the custom icon screen shows
    private val drawables = "<resources>" + colors.indices.joinToString("") { "<item drawable=\"icon$it\"/>" } + "</resources>"

    /**
     * 0 answers a name the pack doesn't have, as Resources.getIdentifier does.
     */
    override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int = when {
        defType == "xml" && name == "appfilter" -> APPFILTER
        defType == "xml" && name == "drawable" -> DRAWABLES
        // icon3 gives DRAWABLE + 3; a suffix that isn't a number throws.
        defType == "drawable" && name.startsWith("icon") -> DRAWABLE + name.removePrefix("icon").toInt()
        else -> 0
    }

    /**
     * Each call parses its document anew from the start.
     */
    override fun getXml(id: Int): XmlResourceParser {
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(StringReader(if (id == DRAWABLES) drawables else appfilter))
        // Only close is answered here, doing nothing; every other call is passed to the pull
        // parser.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlResourceParser::class.java)) { _, method, args ->
            if (method.name == "close") null else method.invoke(parser, *(args ?: emptyArray()))
        } as XmlResourceParser
    }

    /**
     * Only ids in DRAWABLE until DRAWABLE + number of colours are icon names; others go to the
     * base resources.
     */
    override fun getResourceEntryName(id: Int): String =
        if (id >= DRAWABLE && id < DRAWABLE + colors.size) "icon${id - DRAWABLE}" else super.getResourceEntryName(id)

    /**
     * An id outside the icon range throws on the colour index. The 192x192 square has one colour,
     * so its centre has that colour at any scale.
     */
    override fun getDrawable(id: Int, theme: Theme?): Drawable {
        val bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(colors[id - DRAWABLE])
        return BitmapDrawable(this, bitmap)
    }

    /**
     * The three ids must differ and stay out of the icon range, which starts at DRAWABLE and takes
     * one id per colour.
     */
    companion object {
        const val APPFILTER = 0x7f1f0001
        const val DRAWABLES = 0x7f1f0002
        const val DRAWABLE = 0x7f1e0000
    }
}
