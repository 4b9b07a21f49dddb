package app.pageload

class TaskWaitCoroutine(private val runner: TaskRunner) {
    suspend fun run(): Any? {
        // Suspends until the runner's timeout has passed.
        runner.waitForTimeout()
        // Once the wait is over, the task is reported as failed
        return runner.result.complete(TaskState.failed)
    }
}
