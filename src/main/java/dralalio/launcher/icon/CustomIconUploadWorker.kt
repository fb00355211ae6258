/*
 * Uploads the user's stored custom icon choices as a JSON list through WorkManager, running on the
 * IO dispatcher. It first checks the analytics preference, then reads entries from the icon DAO
 * and maps each to a CustomIconInfo using app data from appComponent.ratingPrompt. The list is
 * serialized with appComponent.settings and POSTed with appComponent.httpClient. Only after a
 * successful response are the entries reported back to the DAO through notifyStatus.
 */
package dralalio.launcher.icon

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dralalio.launcher.backend.model.common.CustomIconInfo
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.JsonMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class CustomIconUploadWorker(context: Context, parameters: WorkerParameters)
    : CoroutineWorker(context, parameters) {

    /**
     * Resolved once from the application at construction; doWork takes its preferences, database,
     * app lookup, encoder and HTTP client from it.
     */
    val appComponent: AppComponent = LauncherApplication.componentOf(context)

    override suspend fun doWork(): Result {
        // The DAO query and OkHttp's execute() both block, hence IO; each labelled return becomes
        // the worker's Result.
        return withContext(Dispatchers.IO) {
            val preferences = appComponent.preferences
            val allowAnalytics = preferences.getBoolean("dralalio.launcher.key.ANALYTICS", false)

            // 분석 수집에 동의하지 않았다면, 업로드하지 않는다.
            if (!allowAnalytics) {
                // Ends this run as failed rather than asking for a retry.
                return@withContext Result.failure()
            }

            val iconDao = appComponent.database.iconDao
            val iconList = iconDao.getEntries()

            if (iconList.isEmpty()) {
                // An empty table counts as success, so no empty POST is sent.
                return@withContext Result.success()
            }

            val manager = appComponent.ratingPrompt
            val body = iconList.mapNotNull { iconKey ->
                val model = manager.getApp(iconKey.id, false) ?: return@mapNotNull null
                val systemApp = model.isSystemApp()
                val packageName = model.appInfo.packageName
                val activityName = iconKey.name
                val type = iconKey.ippn ?: ""
                val url = iconKey.url

                CustomIconInfo(packageName, model.appInfo.className, type, activityName.orEmpty(), url.orEmpty())
            }

            val json = appComponent.settings.encodeToString(ListSerializer(CustomIconInfo.serializer()), body)
            val requestBody = json.toRequestBody(JsonMedia.JSON_MEDIA_TYPE)

            val request = Request.Builder()
                    .url(preferences.getString("dralalio.launcher.key.CUSTOM_ICONS_API_URL", null) ?: "https://app.example/api/custom-icons")
                    .post(requestBody)
                    .build()

            val response = try {
                appComponent.httpClient.newCall(request).execute()
            } catch (ignored: IOException) {
                // Only I/O errors, such as no network, request a retry; HTTP error statuses fall
                // through to failure.
                return@withContext Result.retry()
            }

            if (response.isSuccessful) {
                // Each entry read from the DAO is reported, not only those that made it into the
                // body.
                for (entry in iconList) {
                    iconDao.notifyStatus(entry.id, entry.url)
                }

                Result.success()
            } else {
                Result.failure()
            }
        }
    }
}
