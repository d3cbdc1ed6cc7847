/*
 * Registers two daily periodic WorkManager jobs that run DailyExpiryCheckWorker, one per slot
 * hour, and each requires a network connection. Each job's first run is delayed so it lands near
 * that local hour. Each job also passes its hour as input data, which the worker turns into a
 * label.
 */
package cl.ixlarix.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

object ExpiryNotificationScheduler {
    private val slotHours = listOf(10, 19)

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        slotHours.forEach { hour ->
            val request = PeriodicWorkRequest.Builder(DailyExpiryCheckWorker::class.java, 24, TimeUnit.HOURS)
                .setInitialDelay(initialDelayFor(hour), TimeUnit.MILLISECONDS)
                .setInputData(
                    Data.Builder()
                        .putInt(DailyExpiryCheckWorker.KEY_SLOT_HOUR, hour)
                        .build()
                )
                .setConstraints(constraints)
                .build()

            // A unique name per hour with the UPDATE policy means repeated calls to schedule
            // update the existing job instead of enqueueing duplicates.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                uniqueWorkName(hour),
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }

    // Milliseconds until the next occurrence of targetHour:00 local time
    private fun initialDelayFor(targetHour: Int): Long {
        val now = System.currentTimeMillis()
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, targetHour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // For example, at 14:30 with target 10, today's 10:00 has passed, so tomorrow's is used
        // and the delay is 19.5 hours; with target 19 the delay is 4.5 hours.
        if (cal.timeInMillis <= now) {
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        // The clamp keeps the delay from going negative.
        return (cal.timeInMillis - now).coerceAtLeast(0L)
    }

    private fun uniqueWorkName(hour: Int): String = "daily_expiry_check_$hour"
}
