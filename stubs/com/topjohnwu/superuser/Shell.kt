// Stands in for libsu (com.topjohnwu.superuser), which is not served here.
// Runs commands in a root shell: a real `su` process that reads the commands from its stdin. With no `su`
// binary, or when su refuses (it exits with an error), the result is a failure: there is no root.
package com.topjohnwu.superuser

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors

object Shell {

    private const val TAG = "Shell"

    // Merge stderr into the output of the command.
    private const val FLAG_REDIRECT_STDERR = 8

    private val executor = Executors.newCachedThreadPool()

    fun cmd(vararg commands: String): Job = Job(commands.toList())

    fun interface ResultCallback {
        fun onResult(out: Result)
    }

    /**
     * Holds only the exit code; the output is logged, not kept, unlike libsu's Result with its out
     * and err lists.
     */
    class Result internal constructor(private val code: Int) {
        val isSuccess: Boolean get() = code == 0
    }

    object Config {
        @Volatile
        internal var flags = 0

        @Volatile
        internal var verbose = false

        fun setFlags(flags: Int) {
            this.flags = flags
        }

        fun verboseLogging(verbose: Boolean) {
            this.verbose = verbose
        }
    }

    class Job internal constructor(private val commands: List<String>) {

        /** Runs the commands off the calling thread and hands the result to [callback] on the main thread. */
        fun submit(callback: ResultCallback?) {
            executor.execute {
                val result = exec()
                if (callback != null) {
                    Handler(Looper.getMainLooper()).post { callback.onResult(result) }
                }
            }
        }

        private fun exec(): Result {
            val redirect = Config.flags and FLAG_REDIRECT_STDERR != 0
            if (Config.verbose) Log.d(TAG, "su: $commands")
            val process = try {
                // A new su process per job; libsu keeps one root shell for all jobs.
                ProcessBuilder("su").redirectErrorStream(redirect).start()
            } catch (e: IOException) {
                // No su binary: no root
                if (Config.verbose) Log.d(TAG, "no su", e)
                return Result(-1)
            }
            return try {
                val errReader = if (redirect) null else Thread { drain(process.errorStream, "stderr") }.apply { start() }
                process.outputStream.bufferedWriter().use { stdin ->
                    for (command in commands) {
                        stdin.write(command)
                        stdin.write("\n")
                    }
                    stdin.write("exit\n")
                }
                drain(process.inputStream, "stdout")
                val code = process.waitFor()
                errReader?.join()
                if (Config.verbose) Log.d(TAG, "su exited with $code")
                Result(code)
            } catch (e: IOException) {
                // su closed its input before reading the commands: it refused
                if (Config.verbose) Log.d(TAG, "su refused", e)
                process.destroy()
                Result(-1)
            }
        }

        // Reads the output to its end so that su never blocks on a full pipe.
        private fun drain(stream: InputStream, name: String) {
            try {
                stream.bufferedReader().useLines { lines ->
                    lines.forEach { if (Config.verbose) Log.d(TAG, "$name: $it") }
                }
            } catch (e: IOException) {
                // The process is gone
            }
        }
    }
}
