package dralalio.launcher

import android.app.Application
import android.app.Instrumentation
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.util.ReflectionHelpers

/**
 * The device's part, for every test (robolectric.properties): each test starts the app as a new process. Android's
 * default handler ends it on an uncaught exception (Crashlytics hands the exception on there), androidx.startup and
 * WorkManager have not started yet (Robolectric keeps the statics of the test before), and, as ActivityThread does,
 * the manifest's content providers start before Application.onCreate (Robolectric starts none).
 */
@Implements(Instrumentation::class)
class NewProcess : ShadowInstrumentation() {
    @Implementation
    protected fun callApplicationOnCreate(app: Application) {
        // Installed before onCreate, so a default handler the app sets there and hands exceptions
        // on to ends at this one.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> throw e }
        // Cleared so the app's start-up providers initialize anew instead of finding the previous
        // test's instances.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        // The providers start before onCreate; a null list means the manifest declares none and
        // nothing starts.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        app.onCreate()
    }
}
