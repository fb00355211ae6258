package dralalio.launcher.lock_screen

import com.topjohnwu.superuser.Shell
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine with whether the shell command succeeded.
internal class RootCheckCallback(
  val continuation: Continuation<Boolean>,
) : Shell.ResultCallback {
  override fun onResult(out: Shell.Result) {
    // A failed command resumes with false rather than throwing, so callers only check the flag.
    val isGranted = out.isSuccess
    continuation.resume(isGranted)
  }
}
