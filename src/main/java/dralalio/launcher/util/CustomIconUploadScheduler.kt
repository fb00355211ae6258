/*
 * Schedules one background upload of custom icons through WorkManager under a single unique name,
 * so each enqueue replaces any request still pending. A deferred request waits eight hours and
 * then runs only on an unmetered network, while charging and with battery not low. An immediate
 * request runs with no delay or constraints.
 */
package dralalio.launcher.util

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import dralalio.launcher.icon.CustomIconUploadWorker
import java.util.concurrent.TimeUnit

internal object CustomIconUploadScheduler {

    private fun createConstraints(): Constraints {
        val builder = Constraints.Builder()
        builder.setRequiredNetworkType(NetworkType.UNMETERED)
        builder.setRequiresBatteryNotLow(true)
        builder.setRequiresCharging(true)
        return builder.build()
    }

    internal fun enqueue(context: Context, immediate: Boolean = false) {
        val builder = OneTimeWorkRequestBuilder<CustomIconUploadWorker>()
        if (!immediate) {
            builder.setInitialDelay(8, TimeUnit.HOURS)
            builder.setConstraints(createConstraints())
            // Retries after a failure start at five minutes and grow exponentially; immediate
            // requests keep WorkManager's default backoff.
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
        }
        val workRequest: OneTimeWorkRequest = builder.build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "CustomIconUploadWork.OneTime",
                ExistingWorkPolicy.REPLACE, workRequest
            )
    }
}
