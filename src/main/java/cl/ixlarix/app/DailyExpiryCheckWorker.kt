/*
 * Background job that asks the server how many clients are expiring and posts a notification when
 * that count is positive. The slot hour from the input data picks a label of 10 or 19, and any
 * other value is labelled manual. Any thrown error asks WorkManager to retry the run.
 */
package cl.ixlarix.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class DailyExpiryCheckWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val KEY_SLOT_HOUR = "slot_hour"
    }

    override suspend fun doWork(): Result {
        val slotHour = inputData.getInt(KEY_SLOT_HOUR, -1)
        val slotName = when (slotHour) {
            10 -> "10"
            19 -> "19"
            else -> "manual"
        }

        return try {
            NotificationHelper.createChannel(applicationContext)
            val count = ExpirySqlApi.fetchExpiring0To3Count(applicationContext)
            // A null count, meaning no endpoint gave a usable answer, or a zero count ends as
            // success with no notification.
            if (count != null && count > 0) {
                NotificationHelper.maybeNotifyExpiringClients(
                    applicationContext,
                    count,
                    slotName
                )
            }
            Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }
}
