package app.realtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts the realtime background tasks (token issue, watchdogs, scheduled reconnect) in a scope,
 * so the Java callers can launch them and keep the returned Job.
 */
internal object RealtimeLaunch {
    @JvmStatic
    fun launch(scope: CoroutineScope, task: TokenIssueHandler): Job = scope.launch { task() }

    @JvmStatic
    fun launch(scope: CoroutineScope, task: IdleWatchdog): Job = scope.launch { task() }

    @JvmStatic
    fun launch(scope: CoroutineScope, task: HeartbeatWatchdog2): Job = scope.launch { task() }

    @JvmStatic
    fun launch(scope: CoroutineScope, task: ReconnectScheduler): Job = scope.launch { task() }
}
