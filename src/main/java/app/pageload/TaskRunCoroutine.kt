/*
 * Copies an input stream to an output stream on the IO dispatcher while a second coroutine watches
 * for stalled progress. Whichever coroutine first completes the shared deferred sets the TaskState
 * that run returns. The copy adds each chunk's byte count to task.progress, and the watcher
 * samples that value every ten seconds. Before run returns, its finally block cancels and joins
 * both jobs.
 */
package app.pageload

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

internal class TaskRunCoroutine(private val task: Task, private val listener: ErrorListener, private val ins: InputStream, private val buf: ByteArray, private val httpConn: HttpURLConnection, private val out: OutputStream, private val fileSize: Long) {
    private var copyJob: Job? = null
    private var monitorJob: Job? = null

    suspend fun run(scope: CoroutineScope): TaskState {
        // Completed by the copy or the progress coroutine with the final state
        val done = CompletableDeferred<TaskState>()
        try {
            copyJob = scope.launch(Dispatchers.IO) {
                CopyCoroutine(ins, buf, done, httpConn, out, listener, task, fileSize).run()
            }
            monitorJob = scope.launch {
                ProgressCoroutine(listener, task, done).run()
            }
            return done.await()
        } catch (e: Exception) {
            // Cancellation is rethrown so that cancelling the scope still propagates instead of
            // being reported as a failed task.
            if (e is kotlinx.coroutines.CancellationException) throw e
            Log.i("TaskRunner", "Exception for taskId " + task.taskId + ": " + e)
            listener.onError(e)
            return TaskState.failed
        } finally {
            // NonCancellable lets the cancel-and-join calls finish even when run itself is being
            // cancelled.
            withContext(NonCancellable) {
                copyJob?.cancelAndJoin()
                monitorJob?.cancelAndJoin()
            }
        }
    }
}

private class CopyCoroutine(val ins: InputStream, val buf: ByteArray, val done: CompletableDeferred<TaskState>, val httpConn: HttpURLConnection, val out: OutputStream, val listener: ErrorListener, val task: Task, val fileSize: Long) {
    suspend fun run() {
        try {
            var n = ins.read(buf)
            while (n >= 0) {
                out.write(buf, 0, n)
                task.progress += n
                // Between chunks, yield lets a cancelled job stop at this point.
                yield()
                n = ins.read(buf)
            }
            // A short read ends as failed: with fileSize 1000 and 900 bytes copied, 1000 > 900
            // gives failed.
            done.complete(if (fileSize > task.progress) TaskState.failed else TaskState.complete)
        } catch (e: Exception) {
            listener.onError(e)
        } finally {
            out.close()
            httpConn.disconnect()
        }
    }
}

private class ProgressCoroutine(val listener: ErrorListener, val task: Task, val done: CompletableDeferred<TaskState>) {
    suspend fun run() {
        var last = -1L
        // Because last starts at -1, the first check passes even at zero progress. The loop ends
        // only after a full ten-second wait in which progress did not grow.
        while (task.progress > last) {
            last = task.progress
            delay(10_000)
        }
        listener.onError(Exception("No progress"))
        done.complete(TaskState.failed)
    }
}
