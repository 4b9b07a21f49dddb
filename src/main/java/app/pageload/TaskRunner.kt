/*
 * Runs a task's HTTP download into its file on the IO dispatcher beside a timeout coroutine;
 * whichever first completes the shared result decides it, then the scope is cancelled.
 */
package app.pageload

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.*

open class Task(val taskId: String, val file: File) {
    @Volatile var progress = 0L
}

enum class TaskState { complete, failed }

interface ErrorListener {
    fun onError(e: Exception)
}

class TaskRunner(private val timeout: Long) : ErrorListener {
    val result = CompletableDeferred<TaskState>()

    suspend fun waitForTimeout() = delay(timeout)

    override fun onError(e: Exception) {
        // Only the first completion counts; later calls leave the result unchanged.
        result.complete(TaskState.failed)
    }

    internal fun start(task: Task) = CoroutineScope(Dispatchers.IO).launch {
        launch { TaskWaitCoroutine(this@TaskRunner).run() }
        launch {
            try {
                val conn = URL(task.taskId).openConnection() as HttpURLConnection
                result.complete(TaskRunCoroutine(task, this@TaskRunner, conn.inputStream, ByteArray(DEFAULT_BUFFER_SIZE), conn, task.file.outputStream(), conn.contentLengthLong).run(this))
            } catch (e: Exception) {
                onError(e)
            }
        }
        result.await()
        // Cancels the scope, stopping whichever child is still running.
        cancel()
    }
}
