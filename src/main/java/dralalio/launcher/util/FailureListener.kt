/*
 * Resumes a pending location coroutine with null when a Play services task fails, so callers see
 * failure as no location.
 */
package dralalio.launcher.util

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class FailureListener(private val continuation: Continuation<Location?>) :
    OnFailureListener {
    override fun onFailure(e: Exception) {
        // 取得に失敗したので諦める
        continuation.resume(null)
    }
}
