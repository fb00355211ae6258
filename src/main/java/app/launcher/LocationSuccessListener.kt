package app.launcher

import com.google.android.gms.location.xsOLTBRsQzwPf8qkUg
import com.google.android.gms.tasks.OnSuccessListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting coroutine once the task has succeeded.
 */
internal class LocationSuccessListener<TResult>(
    private val continuation: Continuation<Unit?>
) : OnSuccessListener<xsOLTBRsQzwPf8qkUg> {
    override fun onSuccess(response: xsOLTBRsQzwPf8qkUg) {
        continuation.resume(null)
    }
}
