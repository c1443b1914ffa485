/*
 * Runs Notifier.check on an IO coroutine each time the scheduler fires the periodic job that
 * Notifier.schedule registers. jobFinished is called in finally, so the job is released even when
 * the check throws.
 */
package com.raltavik.vpn

import android.app.job.JobParameters
import android.app.job.JobService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/** Фоновая проверка уведомлений через JobScheduler. */
class MessageCheckJob : JobService() {

    /**
     * SupervisorJob keeps one failed check from cancelling the scope for later runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onStartJob(params: JobParameters): Boolean {
        scope.launch {
            try {
                Notifier.check(applicationContext)
            } finally {
                jobFinished(params, /* needsReschedule = */ false)
            }
        }
        return true // работа идёт асинхронно, ждём jobFinished()
    }

    override fun onStopJob(params: JobParameters): Boolean {
        scope.coroutineContext.cancelChildren() // прерванная проверка останавливается вместе с заданием
        return true // просим повторить, если проверку прервали
    }
}
